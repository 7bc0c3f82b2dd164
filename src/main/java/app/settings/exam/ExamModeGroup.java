package app.settings.exam;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;
import app.preferences.Refreshable;
import app.speech.verbosity.LocalizedString;
import app.support.SoundPlayer;
import app.toast.ToastDuration;
import app.toast.ToastManager;
import app.toast.ToastPosition;
import tts.service.Interruptibility;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import java.util.Calendar;

/**
 * Groups the exam settings and decides whether exam restrictions apply right now.
 */
public class ExamModeGroup implements Refreshable {

    public final ExamModeSetting examMode;
    public final StartTimeExamSetting startTime;
    public final DurationExamSetting duration;
    public final ExitToAndroidExamSetting exitToAndroid;
    public final GalleryExamSetting gallery;
    public final BooksExamSetting books;
    public final CalculatorExamSetting calculator;
    public final NotesExamSetting notes;
    public final PintExamSetting pint;

    public ExamModeGroup(SharedPreferences preferences, PrefsRegistry registry) {
        examMode = new ExamModeSetting(preferences, registry);
        startTime = new StartTimeExamSetting(preferences, registry);
        duration = new DurationExamSetting(preferences, registry);
        exitToAndroid = new ExitToAndroidExamSetting(preferences, registry);
        gallery = new GalleryExamSetting(preferences, registry);
        books = new BooksExamSetting(preferences, registry);
        calculator = new CalculatorExamSetting(preferences, registry);
        notes = new NotesExamSetting(preferences, registry);
        pint = new PintExamSetting(preferences, registry);
    }

    /**
     * Check if the exam is started based on the current time.
     * Turns exam mode off once the exam has ended.
     *
     * @return true if current time is between the exam start and end times
     */
    public boolean isExamActive() {
        Calendar today = Calendar.getInstance();

        // The start is built from today's date with the stored day of year, hour and minute. Day
        // defaults to 1 and minute to 0.
        Calendar examStart = (Calendar) today.clone();
        examStart.set(Calendar.DAY_OF_YEAR, startTime.preferences2.getInt("examModeStartTimeDayPref", 1));
        // startTime may hold an hour up to 47 (tomorrow); a lenient Calendar rolls those over into
        // the next day.
        examStart.set(Calendar.HOUR_OF_DAY, startTime.getValue());
        examStart.set(Calendar.MINUTE, startTime.preferences2.getInt("examModeStartTimeMinutePref", 0));
        if (today.before(examStart)) {
            return false;
        } else {
            int hours = duration.getValue().intValue();
            int minutes = duration.getMinuteFraction();
            Calendar examEnd = (Calendar) examStart.clone();
            // Adding fields lets the Calendar carry over midnight, for example a 23:00 start plus
            // 2.5 h ends at 01:30 the next day.
            examEnd.add(Calendar.HOUR_OF_DAY, hours);
            examEnd.add(Calendar.MINUTE, minutes);
            if (today.before(examEnd)) {
                return true;
            } else {
                // Side effect: once the window has passed, exam mode is switched off for good.
                examMode.saveBoolean(false);
                return false;
            }
        }
    }

    /**
     * Check the books setting against the exam restriction.
     *
     * @param fromCarousel true to play the restriction message
     * @return true if the books setting is on and the exam is in progress
     */
    public boolean isBooksAllowed(boolean fromCarousel) {
        return this.books.getValue() && checkExamRestriction(fromCarousel);
    }

    /**
     * Check the calculator setting against the exam restriction.
     *
     * @param fromCarousel true to play the restriction message
     * @return true if the calculator setting is on and the exam is in progress
     */
    public boolean isCalculatorAllowed(boolean fromCarousel) {
        return this.calculator.getValue() && checkExamRestriction(fromCarousel);
    }

    /**
     * Check if exam mode is on and the exam is in progress, and optionally play the
     * restriction message.
     *
     * @param fromCarousel true to play the restriction message
     * @return true if exam mode is on and the exam is in progress
     */
    public boolean checkExamRestriction(boolean fromCarousel) {
        // If exam mode is on but the exam is not active, this returns false. If it is active, it
        // returns true, and toasts and beeps when fromCarousel is true.
        boolean isEnabled = examMode.getValue();
        if (isEnabled) {
            if (!isExamActive()) {
                return false;
            } else {
                if (fromCarousel) {
                    LocalizedString message = CommonApplication.resourceHelper.getLocalized(R.string.settings_exam_mode_sub_cat);
                    ToastManager toaster = new ToastManager();
                    toaster.showWithScheduling(
                            message,
                            ToastDuration.LONG,
                            ToastPosition.CENTERED,
                            Interruptibility.UNINTERRUPTIBLE
                    );
                    SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.BEEP_ERROR);
                }
            }
        }

        return isEnabled;
    }

    /**
     * Check the exit to Android setting against the exam restriction.
     *
     * @param fromCarousel true to play the restriction message
     * @return true if the exit to Android setting is on and the exam is in progress
     */
    public boolean isPintAllowed(boolean fromCarousel) {
        return this.exitToAndroid.getValue() && checkExamRestriction(fromCarousel);
    }

    @Override
    public void refresh() {
        examMode.refresh();
        startTime.refresh();
        duration.refresh();
        exitToAndroid.refresh();
        gallery.refresh();
        books.refresh();
        calculator.refresh();
        notes.refresh();
        pint.refresh();
    }
}
