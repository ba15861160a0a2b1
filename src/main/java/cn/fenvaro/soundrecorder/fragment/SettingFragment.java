/*
 * Settings page that reads and writes recording preferences in the default SharedPreferences: a
 * high-quality flag, a sound-effect flag and the record MIME type. onCreateView inflates the
 * layout, findViews binds the widgets, then setupViews wires listeners and sets the widgets from
 * stored values. Each toggle reads the stored flag, saves its inverse and sets the checkbox to
 * match, so the preference rather than the checkbox decides the state. A format change is also
 * pushed into the recorder fragment held at index 0 of MainActivity. Static getters let other
 * classes read the same keys.
 */
package cn.fenvaro.soundrecorder.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordPlayer;

import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.android.xmlparser.AppUtils;

public class SettingFragment extends Fragment implements MainActivity.ActivityCallback, View.OnClickListener {
    private View rootView;
    private RadioGroup recordTypeGroup;
    private CheckBox highQualityCheckBox;
    private CheckBox soundEffectCheckBox;

    private TextView pathTextView;
    private TextView privacyTextView;
    private TextView feedbackTextView;

    /**
     * Returns without saving when detached; apply() updates the in-memory preferences at once and
     * writes to disk asynchronously, so an immediate read sees the new value.
     */
    private void saveHighQuality(boolean enable) {
        if (getActivity() == null) return;
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putBoolean("pref_key_enable_high_quality", enable)
                .apply();
    }

    private void saveRecordType(String recordTypeMimeType) {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putString("pref_key_record_type", recordTypeMimeType)
                .apply();
    }

    private void saveSoundEffect(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putBoolean("pref_key_enable_sound_effect", enable)
                .apply();
    }

    /**
     * Falls back to the default_record_type string resource when no format has been saved yet.
     */
    public static String getRecordType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                                .getString("pref_key_record_type",
                                                                                      context.getString(R.string.default_record_type));
    }

    private void setupViews(){
        // Shows the recorder directory with a trailing slash as the save path.
        pathTextView.setText(SoundRecordPlayer.SOUND_RECORDER_DIR + "/");

        // Tapping anywhere on the row toggles the same preference as tapping the checkbox itself.
        rootView.findViewById(R.id.enable_high_quality_layout).setOnClickListener(view -> toggleHighQuality(view));
        rootView.findViewById(R.id.enable_sound_effect_layout).setOnClickListener(view -> toggleSoundEffect(view));

        highQualityCheckBox.setOnClickListener(this);
        soundEffectCheckBox.setOnClickListener(this);
        // Registered before the check() calls below, so the initial sync fires
        // onRecordTypeChanged, which writes the format back and updates the recorder fragment.
        recordTypeGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onRecordTypeChanged(radioGroup, checkedId));

        if (isHighQualityEnabled(getActivity())) {
            highQualityCheckBox.setChecked(true);
        } else {
            highQualityCheckBox.setChecked(false);
        }
        if (isSoundEffectEnabled(getActivity())) {
            soundEffectCheckBox.setChecked(true);
        } else {
            soundEffectCheckBox.setChecked(false);
        }
        // Any stored value other than audio/amr or audio/3gpp selects MP3; for example, an
        // unrecognized stored type checks the MP3 button and, through the listener, is saved as
        // audio/mp3 when the recorder fragment exists.
        if (getRecordType(getActivity()).equals("audio/amr")) {
            recordTypeGroup.check(R.id.rb_format_amr);
        } else if (getRecordType(getActivity()).equals("audio/3gpp")) {
            recordTypeGroup.check(R.id.rb_format_3gpp);
        } else {
            recordTypeGroup.check(R.id.rb_format_mp3);
        }

        privacyTextView.setOnClickListener(this);
        feedbackTextView.setOnClickListener(this);
    }

    private void findViews(){
        recordTypeGroup = rootView.findViewById(R.id.rg_record_type);
        highQualityCheckBox = rootView.findViewById(R.id.enable_high_quality_checkbox);
        soundEffectCheckBox = rootView.findViewById(R.id.enable_sound_effect_checkbox);
        pathTextView = rootView.findViewById(R.id.save_path);

        privacyTextView = rootView.findViewById(R.id.privacy_text);
        feedbackTextView = rootView.findViewById(R.id.feedback_text);
    }

    /**
     * A null context or null preferences give false, but an unset key gives true, so sound effects
     * start enabled.
     */
    public static boolean isSoundEffectEnabled(Context context){
        if (context == null) {
            return false;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences == null) {
            return false;
        }
        return sharedPreferences.getBoolean("pref_key_enable_sound_effect", true);
    }

    /**
     * Defaults to true like the sound-effect flag but has no null check, so the context must be
     * non-null.
     */
    public static boolean isHighQualityEnabled(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_enable_high_quality", true);
    }

    private void toggleHighQuality(View view){
        // Decides from the stored flag, not the checkbox; for example, a stored true saves false
        // and unchecks the box.
        boolean isEnableHighQuality = isHighQualityEnabled(getActivity());
        saveHighQuality(!isEnableHighQuality);
        if (!isEnableHighQuality) {
            highQualityCheckBox.setChecked(true);
        } else {
            highQualityCheckBox.setChecked(false);
        }
    }

    private void toggleSoundEffect(View view){
        boolean isEnable = isSoundEffectEnabled(getActivity());
        saveSoundEffect(!isEnable);
        if (!isEnable) {
            soundEffectCheckBox.setChecked(true);
        } else {
            soundEffectCheckBox.setChecked(false);
        }
    }

    // Stores the chosen format and applies it to the recorder page.
    private void onRecordTypeChanged(RadioGroup radioGroup, int checkedId){
        // Without the recorder fragment the selection is neither saved nor applied; fragment 0
        // must be a SoundRecorderFragment for the casts below.
        if (MainActivity.getFragment(0) == null) {
            return;
        }
        switch (checkedId) {
            case R.id.rb_format_amr:
                saveRecordType("audio/amr");
                ((SoundRecorderFragment) MainActivity.getFragment(0)).mimeType = "audio/amr";
                break;
            case R.id.rb_format_3gpp:
                saveRecordType("audio/3gpp");
                ((SoundRecorderFragment) MainActivity.getFragment(0)).mimeType = "audio/3gpp";
                break;
            case R.id.rb_format_mp3:
                saveRecordType("audio/mp3");
                ((SoundRecorderFragment) MainActivity.getFragment(0)).mimeType = "audio/mp3";
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Finishes the host activity and returns true to report the back press as handled.
        getActivity().finish();
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The CheckBox has already flipped itself on click; setting it from the inverted
            // stored flag keeps it matched to the preference.
            case R.id.enable_high_quality_checkbox:
                boolean isEnableHighQuality = isHighQualityEnabled(getActivity());
                saveHighQuality(!isEnableHighQuality);
                if (!isEnableHighQuality) {
                    highQualityCheckBox.setChecked(true);
                } else {
                    highQualityCheckBox.setChecked(false);
                }
                break;
            case R.id.enable_sound_effect_checkbox:
                boolean isEnableSoundEffect = isSoundEffectEnabled(getActivity());
                saveSoundEffect(!isEnableSoundEffect);
                if (!isEnableSoundEffect) {
                    soundEffectCheckBox.setChecked(true);
                } else {
                    soundEffectCheckBox.setChecked(false);
                }
                break;
            case R.id.feedback_text:
                AppUtils.sendFeedback(getActivity());
                break;
            case R.id.privacy_text:
                PrivacyActivity.start(getContext(), null, false);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view; findViews
        // must run before setupViews, which uses the bound fields.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        findViews();
        setupViews();
        return rootView;
    }
}
