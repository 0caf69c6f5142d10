/*
 * Shows a dialog that records speech in one language and hands the collected text back to a target
 * fragment. When the dialog appears, it binds SpeechRecognizerService, which listens continuously
 * and forwards its callbacks to the shared _recListener. Tapping the mic or the not-found text
 * tears the service down and starts a local SpeechRecognizer, which feeds the same listener. Final
 * results accumulate in sbRecText, while partial results are only displayed; OK sends sbRecText
 * and the language id to the target fragment's onActivityResult. Initialize and setTargetFragment
 * must be called before the dialog is shown, and the button handlers and onDismiss all call
 * stopRecognizer.
 */
package com.talsafen.offlinelib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsafen.promtservicelib.Slid;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechDialog extends DialogFragment {
    /**
     * Both keys are built from the class name, e.g.
     * com.talsafen.offlinelib.SpeechDialog.RESULT_TEXT, so they differ from other extras in the
     * result intent.
     */
    public static final String RESULT_TEXT = SpeechDialog.class.getName() + ".RESULT_TEXT";
    public static final String RESULT_LANG = SpeechDialog.class.getName() + ".RESULT_LANG";
    /**
     * Used as the title and as the recognizer prompt; onCreateDialog replaces it with a
     * capitalized copy, so it needs at least one character by then.
     */
    String langName = "";
    int langId = 0;
    /**
     * Holds only the text of final results; it is recreated whenever a recognizer or service
     * session starts, so each session begins empty.
     */
    StringBuilder sbRecText;
    /**
     * A color resource id, not a color value; it is resolved with getColor wherever it is applied.
     */
    int iPrimaryColor = R.color.speech_primary;

    /**
     * When true, strings are first looked up under a locale-suffixed name; the two-argument
     * Initialize turns it on.
     */
    boolean needLocalize = false;

    public SpeechDialog() {
    }

    public void Initialize(int _langId, String _langName) {
        Initialize(_langId, _langName, true);
    }

    /**
     * Must run before the dialog is shown, because onCreateDialog reads langId and langName; the
     * no-argument constructor leaves langName empty.
     */
    public void Initialize(int _langId, String _langName, boolean _needLocalize) {
        langId = _langId;
        langName = _langName;
        needLocalize = _needLocalize;
    }

    /**
     * Takes a color resource id; the title and not-found colors are applied once in
     * onCreateDialog, so a later call only changes the mic tint.
     */
    public void setPrimaryColor(int primaryColor) {
        iPrimaryColor = primaryColor;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the buttons and views but starts no recognition; that waits for the show
        // listener, which binds the service once the dialog is visible.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        root = inflater.inflate(R.layout.dialog_speech, null);
        builder.setView(root)
                .setPositiveButton(loadStringForLocale(Slid.FromId(langId).Locale(), "speech_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Recognition stops first; then the committed text and langId go to the
                        // target fragment with its request code. Partial text still on screen is
                        // not included.
                        stopRecognizer();
                        Intent res = new Intent();
                        res.putExtra(RESULT_TEXT, sbRecText.toString());
                        res.putExtra(RESULT_LANG, langId);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, res);
                    }
                })
                .setNegativeButton(loadStringForLocale(Slid.FromId(langId).Locale(), "speech_cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        stopRecognizer();
                        // Cancel closes the dialog without calling the target fragment, so the
                        // caller receives no result.
                        SpeechDialog.this.getDialog().cancel();
                    }
                });

        TextView tvTitle = (TextView) root.findViewById(R.id.title);
        // Capitalizes the first character using the language's locale, e.g. "english" becomes
        // "English"; this requires a non-empty langName.
        langName = langName.substring(0, 1).toUpperCase(Slid.FromId(langId).Locale()) + langName.substring(1);
        tvTitle.setText(langName);
        tvTitle.setTextColor(getContext().getResources().getColor(iPrimaryColor));

        TextView tvNotFound = (TextView) root.findViewById(R.id.not_found);
        tvNotFound.setTextColor(getContext().getResources().getColor(iPrimaryColor));
        // Both this text and the mic replace the bound service with a fresh local recognizer.
        tvNotFound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartRecognizer();
            }
        });

        TextView tvSpeakNowText = (TextView) root.findViewById(R.id.speak);
        tvSpeakNowText.setText(loadStringForLocale(Slid.FromId(langId).Locale(), "speech_speak"));

        ImageView micButton = (ImageView) root.findViewById(R.id.mic);
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartRecognizer();
            }
        });

        // The mic starts in the disabled tint and turns to the primary color only when
        // onReadyForSpeech arrives.
        enableMic(false);

        Dialog dlg = builder.create();
        // Binding waits until the dialog is shown, so service callbacks find root already
        // inflated.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SpeechDialog.this.onShow(root);
            }
        });
        return dlg;
    }

    View root;

    /**
     * Returns true below API 23 or when RECORD_AUDIO is already granted. Otherwise it asks the
     * fragment to request the permission under permissionReqCode and returns false, which leaves
     * the retry to the caller after the permission result.
     */
    public static boolean checkDynamicPermissions(Fragment activity, int permissionReqCode) {
        boolean okToStart = true;

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity.getActivity(), Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity.getActivity(), Manifest.permission.RECORD_AUDIO)) {
                    activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, permissionReqCode);
                } else {
                    activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, permissionReqCode);
                }

                okToStart = false;
            }
        }

        return okToStart;
    }

    public static void handleRequestPermissionsResult(int permissionReqCode, String permissions[], int[] grantResults) {
    }

    /**
     * Resolves a string resource by name; with needLocalize it first tries the name plus the
     * locale, e.g. speech_ok with Locale de_DE gives speech_ok_de_DE. An unknown name makes
     * getIdentifier return 0 and getString throw; the exception is swallowed, so the lookup falls
     * back to the plain name and then to an empty string.
     */
    private String loadStringForLocale(Locale l, String sNameId) {
        String sResult = "";
        String packageName = getActivity().getPackageName();
        if (needLocalize) {
            try {
                String sPostfId = String.format("%s_%s", sNameId, l.toString());
                int resId = getResources().getIdentifier(sPostfId, "string", packageName);
                sResult = getResources().getString(resId);
            } catch (Exception e) {
            }
        }
        if (sResult.isEmpty())
            try {
                int resId = getResources().getIdentifier(sNameId, "string", packageName);
                sResult = getResources().getString(resId);
            } catch (Exception e) {
            }
        return sResult;
    }

    /**
     * Multiplies the mic background with the primary or the disabled color. The guard skips the
     * tint when recognizer callbacks arrive after the fragment has lost its context.
     */
    private void enableMic(boolean bEnable) {
        if (!isDetached() && getContext() != null) {
            ImageView iv = (ImageView) root.findViewById(R.id.mic);
            int iResource = bEnable ? iPrimaryColor : R.color.speech_disabled;
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(getContext().getResources().getColor(iResource), PorterDuff.Mode.MULTIPLY);
            iv.getBackground().setColorFilter(porterDuffColorFilter);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle args) {
        super.onViewCreated(v, args);
    }

    private void setNotFoundMsg(boolean bSet) {
    }

    private SpeechRecognizer _speechRecognizer;

    /**
     * Also ends the bound service, so after a tap all recognition runs on the local recognizer,
     * with one startListening per tap.
     */
    private void restartRecognizer() {
        stopRecognizer();
        createRecognizer();
        _speechRecognizer.startListening(getRecIntent());
        // Clears the committed text and the screen so the new session does not continue the
        // previous text.
        sbRecText = new StringBuilder();
        setText("");
    }

    /**
     * Destroys the local recognizer, cancels recognition, unbinds and stops the service. The
     * fields are cleared, so a second call does nothing.
     */
    private void stopRecognizer() {
        if (_speechRecognizer != null) {
            _speechRecognizer.destroy();
            _speechRecognizer = null;
        }
        if (_svc != null) {
            _svc.stopRecognize();
            _svc = null;
        }
        if (isBound) {
            // Unbinding releases this dialog's binding and stopService ends a started instance
            // too, so with no other clients the service is destroyed and its onDestroy releases
            // its recognizer.
            getActivity().unbindService(_connection);
            getActivity().stopService(new Intent(getActivity(), SpeechRecognizerService.class));
            isBound = false;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The buttons, the back key and outside taps all lead here, so recognition is stopped
        // however the dialog closes.
        stopRecognizer();
        super.onDismiss(dialog);
    }

    private void createRecognizer() {
        sbRecText = new StringBuilder();
        // stopRecognizer also unbinds the service, so the local recognizer never runs alongside
        // it.
        stopRecognizer();
        _speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        _speechRecognizer.setRecognitionListener(_recListener);
        setNotFoundMsg(false);
    }

    /**
     * Requests one result with partial results, a 5000 ms silence window and a minimum input of 10
     * * 60000 = 600000 ms, i.e. ten minutes. The language extra is added only when the locale is
     * non-null.
     */
    private Intent getRecIntent() {
        Locale loc = Slid.FromId(langId).Locale();
        Intent recIntent = new Intent()
                .setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5000)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 10 * 60000)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, langName);
        if (loc != null)
            recIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, loc.toString());
        return recIntent;
    }

    /**
     * Shared by the local recognizer and the service, which forwards its own callbacks here; it
     * only updates the dialog's views and sbRecText.
     */
    private RecognitionListener _recListener = new RecognitionListener() {
        // True between onReadyForSpeech and onEndOfSpeech; onError reads it to tell whether code 7
        // came before or after speech.
        private boolean inSpeech = false;

        public void onReadyForSpeech(Bundle params) {
            inSpeech = true;
            enableMic(true);
        }

        public void onBeginningOfSpeech() {
        }

        public void onRmsChanged(float rmsdB) {
            float levelF = (60 + rmsdB) / 1.8f;
        }

        public void onBufferReceived(byte[] buffer) {
        }

        public void onEndOfSpeech() {
            enableMic(false);
            inSpeech = false;
        }

        public void onError(int error) {
            // Code 7 leaves the mic tint unchanged; every other error switches it to the disabled
            // color.
            if (error!=7)
                enableMic(false);
            if (!inSpeech && error==7)
                setNotFoundMsg(true);
        }

        public void onResults(Bundle results) {
            ArrayList<String> alResult = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Only a non-empty first hypothesis is committed, joined with a single space: "hello"
            // followed by "world" gives "hello world".
            if (alResult != null && alResult.size() > 0 && !alResult.get(0).isEmpty()) {
                String sNew = alResult.get(0);
                if (sbRecText.length() > 0) sbRecText.append(" ");
                sbRecText.append(sNew);
                root.findViewById(R.id.speak).setVisibility(View.GONE);
                setText(sbRecText.toString());
            }
            if (sbRecText.length() == 0)
                setNotFoundMsg(true);
        }

        // Partial text is shown after the committed text but never stored, so the next final
        // result replaces it. With "hello" committed and partial "wor", the view shows "hello
        // wor"; with nothing committed, the text starts with a space.
        public void onPartialResults(Bundle partialResults) {
            ArrayList<String> alResult = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (alResult != null && alResult.size() > 0) {
                String sNew = alResult.get(0);
                if (!sNew.isEmpty())
                    root.findViewById(R.id.speak).setVisibility(View.GONE);
                String sAll = sbRecText.toString() + " " + sNew;
                setText(sAll);
            }
        }

        public void onEvent(int eventType, Bundle params) {
        }
    };

    private void setText(String text) {
        TextView tvText = (TextView) root.findViewById(R.id.text);
        tvText.setText(text);
    }

    boolean isBound = false;

    /**
     * Runs from the show listener. isBound takes bindService's return value, so stopRecognizer
     * unbinds even if the connection has not arrived yet.
     */
    private void onShow(View d) {
        Intent sri = new Intent(getContext(), SpeechRecognizerService.class);
        isBound = getActivity().bindService(sri, _connection, Context.BIND_AUTO_CREATE);
    }

    SpeechRecognizerService _svc;

    /**
     * The cast to SRBinder works only because the service runs in this process and its onBind
     * returns that object.
     */
    ServiceConnection _connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            SpeechRecognizerService.SRBinder binder = (SpeechRecognizerService.SRBinder) service;
            _svc = binder.getService();
            isBound = true;
            // Each connection starts a fresh buffer. It then starts the service with the locale
            // string, e.g. en_US, and with _recListener, so service callbacks update this dialog.
            sbRecText = new StringBuilder("");

            Locale loc = Slid.FromId(langId).Locale();
            _svc.startRecognize(loc.toString(), _recListener);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            _svc = null;
            isBound = false;
        }
    };

}
