/*
 * Checks that the settings page stores the chosen recording format and passes it on to the
 * recorder page, that an unrecognised stored format falls back to mp3, and that the quality and
 * effect toggles, the save-path label and the privacy and feedback links behave as expected. Each
 * test starts MainActivity through startMain and then looks views up again through settings(), so
 * every lookup goes to the page's current view.
 */
package cn.fenvaro.soundrecorder.fragment;

import static cn.fenvaro.soundrecorder.AppTestSupport.app;
import static cn.fenvaro.soundrecorder.AppTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.fenvaro.android.xmlparser.PrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /**
     * Returns the view of MainActivity fragment 2; requireView throws until that view exists, so
     * every test calls startMain before using it.
     */
    private static View settings() {
        return MainActivity.getFragment(2).requireView();
    }

    @Test
    public void formatChoiceIsSavedAndReachesTheRecorderPage() {
        startMain(null);
        RadioGroup formats = settings().findViewById(R.id.rg_record_type);
        // With nothing stored yet, the mp3 button is the checked one.
        assertEquals(R.id.rb_format_mp3, formats.getCheckedRadioButtonId());
        // One click both writes the preference and updates the mimeType field of the recorder page
        // (fragment 0); the two asserts that follow check each effect.
        settings().findViewById(R.id.rb_format_amr).performClick();
        assertEquals("audio/amr", PreferenceManager.getDefaultSharedPreferences(app()).getString("pref_key_record_type", null));
        assertEquals("audio/amr", ((SoundRecorderFragment) MainActivity.getFragment(0)).mimeType);
        settings().findViewById(R.id.rb_format_3gpp).performClick();
        assertEquals("audio/3gpp", SettingFragment.getRecordType(app()));
        assertEquals("audio/3gpp", ((SoundRecorderFragment) MainActivity.getFragment(0)).mimeType);
    }

    @Test
    public void unknownStoredFormatSelectsMp3() {
        // The value is written before startMain so the page reads it when it is created;
        // "audio/ogg" is not one of the radio choices.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_key_record_type", "audio/ogg").apply();
        startMain(null);
        assertEquals(R.id.rb_format_mp3, ((RadioGroup) settings().findViewById(R.id.rg_record_type)).getCheckedRadioButtonId());
        // getRecordType maps the unknown stored value to "audio/mp3", matching the checked button.
        assertEquals("audio/mp3", SettingFragment.getRecordType(app()));
    }

    @Test
    public void togglesPathPrivacyAndFeedback() {
        MainActivity activity = startMain(null).get();
        CheckBox quality = settings().findViewById(R.id.enable_high_quality_checkbox);
        CheckBox effects = settings().findViewById(R.id.enable_sound_effect_checkbox);
        // With fresh preferences both options start enabled.
        assertTrue(quality.isChecked());
        assertTrue(effects.isChecked());
        // Clicking the surrounding row flips the checkbox the same way as clicking the box itself;
        // the static getters read back the stored value.
        settings().findViewById(R.id.enable_high_quality_layout).performClick();
        assertFalse(quality.isChecked());
        assertFalse(SettingFragment.isHighQualityEnabled(app()));
        quality.performClick();
        assertTrue(quality.isChecked());
        assertTrue(SettingFragment.isHighQualityEnabled(app()));
        effects.performClick();
        assertFalse(effects.isChecked());
        assertFalse(SettingFragment.isSoundEffectEnabled(app()));
        settings().findViewById(R.id.enable_sound_effect_layout).performClick();
        assertTrue(SettingFragment.isSoundEffectEnabled(app()));

        // The path label is the recorder directory with a trailing slash added.
        assertEquals(SoundRecordPlayer.SOUND_RECORDER_DIR + "/", ((TextView) settings().findViewById(R.id.save_path)).getText().toString());

        settings().findViewById(R.id.privacy_text).performClick();
        // getNextStartedActivity removes the intent from the queue, so each click is checked
        // against its own intent.
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());

        settings().findViewById(R.id.feedback_text).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SENDTO intent whose data is a mailto: address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
    }
}
