package com.talsafen.promtservicelib;

/**
 * Spinner item. toString returns spinnerText, so adapters that render items through toString show
 * the expanded text.
 */
public class SpinnerData 
{
	// поле отображаемого текста в списке раскрытого спиннера
	public String spinnerText;
	// значение, которое будет получено при выборе пользователем данного элемента спиннера
	public String value;
	// поле отображаемого текста в свернутом спиннере
	// зачастую содержит краткое описание элемента списка
	public String spinnerTextSelected;
	
	public SpinnerData(String txtSpinner, String val, String txtSelected)
	{
		this.spinnerText = txtSpinner;
		this.value = val;
		this.spinnerTextSelected = txtSelected;
	}
	
	public String toString()
	{
		return this.spinnerText;
	}
}
