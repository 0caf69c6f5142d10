/*
 * Carries a numeric error code and an optional message for service failures. Codes come from the
 * constants, or are copied or parsed from another exception. getMessage returns only the stored
 * message, and toString appends the code in parentheses.
 */
package com.talsafen.promtservicelib;

public class PromtServiceException extends Exception
{
  private static final long serialVersionUID = 1L;

  public static final int E_UNKNOWN = -1;
  public static final int E_BAD_ADDRES = 400;
  public static final int E_UNAUTHORIZED = 401;
  public static final int E_NOT_FOUND = 404;
  public static final int E_UNAVAILABLE = 503;
  /**
   * 004 is an octal literal, so its value is 4.
   */
  public static final int E_WORD_NOT_FOUND = 004;

  public static final int E_XML_PARSE_SAX_ERROR = 2001;  //ошибка SAXParser
  public static final int E_XML_PARSE_DOM_ERROR = 2002;  //ошибка DocumentBuilder
  public static final int E_XML_PARSE_CONFIG_ERROR = 2003;  //ошибка ParserConfigurationException

  public static final int E_TRANSLATION_NOT_COMPL = 1000; // Перевод не закончен
  public static final int E_SERVICE_ERROR = 1001; //Ошибка сервиса, узнать код ошибки
  public static final int E_SECURITY_ERROR = 1002; //Исключение при проверке разрешений
  public static final int E_INIT_ERROR = 1004; //Ошибка создания объекта
  public static final int E_STORAGE_STATE_ERROR = 1003; // Ошибка сохранения в хранилище из-за ошибки его сотояния
  
  public static final int E_WRONG_ACCOUNT_ID = 100;
  public static final int E_WRONG_CODE = 101;
  public static final int E_WRONG_TOPIC_FORMAT = 107;
  
  public static final int E_OLD_DIRECTION = 4001; ///< Направление перевода не поддерживается сервисом

  /**
   * Set only by the constructors, and no setter exists.
   */
  private int errorCode = 0;
  private String errorMsg = null;

  public PromtServiceException(int errorCode)
  {
    this.errorCode = errorCode;
    this.errorMsg = null;
  }

  public PromtServiceException(int errorCode, String errorMsg)
  {
    this.errorCode = errorCode;
    if (errorMsg != null)
    {
      this.errorMsg = errorMsg;
    }
  }

  /**
   * A PromtServiceException source has its code and message copied. For any other exception, its
   * message is parsed as the code: "503" gives 503 with a null message, while "timeout" stays
   * E_UNKNOWN and keeps "timeout" as the message. A null argument yields E_UNKNOWN with no
   * message.
   */
  public PromtServiceException(Exception e)
  {
    errorCode = E_UNKNOWN;
    if (e != null)
    {
      if (e instanceof PromtServiceException)
      {
        this.errorCode = ((PromtServiceException) e).errorCode;
        this.errorMsg = ((PromtServiceException) e).getMessage();
      }
      else if (e != null)
      {
        // преобразуем строку ошибки в числовое значение
        try
        {
          errorCode = Integer.parseInt(e.getMessage());
        }
        catch (NumberFormatException ignore)
        {
        }
      }

      if(errorCode == E_UNKNOWN)
        errorMsg = e.getMessage();
    }
  }

  /**
   *
   * @return код ошибки
   */
  public int getCode()
  {
    return errorCode;
  }

  /**
   *
   * @return сообщение об ошибке
   */
  @Override
  public String getMessage()
  {
    return errorMsg;
  }

  @Override
  public String toString()
  {
    String strMsg;
    // Throwable.toString uses getMessage, so a code of 404 with a null message gives
    // "com.talsafen.promtservicelib.PromtServiceException (404)". With a message it reads "name:
    // message (404)".
    strMsg = super.toString();
    strMsg = strMsg.concat(" (");
    strMsg = strMsg.concat(String.valueOf(errorCode));
    strMsg = strMsg.concat(")");
    return strMsg;
  }
}
