/*
 * Drives the teacher tab (tab 1) and the Home tab (tab 0) of an enrolled TV. Before each test,
 * enrolTv enrols serial TV-TEACHER-1 for tenant tteacher, and a teacher document is written under
 * its code. findTeacher searches a code, and chooseClassAndStart picks class, section and subject
 * and presses start. The session's log id then comes back from the run cache under
 * TEACHER_SESSION_KEY, and log reads that document from TEACHER_SESSION_LOGS. The tests cover a
 * session's start and end, Home's summary of it, restoring it in a newly launched activity, and an
 * unknown code.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 8 (Home tab) and 9 (teacher sessions) on an enrolled TV. */
@RunWith(RobolectricTestRunner.class)
public class TeacherSessionTest {
    /**
     * The teacher record carries this tenant (and school code SC-tteacher), and a session log is
     * expected to copy it.
     */
    private static final String TENANT = "tteacher";
    private static final String CODE = "T-SESSION-9";

    /**
     * A new, empty folder for each test; its root is handed to enrolTv.
     */
    @Rule
    public TemporaryFolder bucket = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void enrolledWithATeacher() throws Exception {
        LauncherActivityTest.enrolTv(app, bucket.getRoot(), "TV-TEACHER-1", TENANT, "gteacher");
        Map<String, Object> teacher = Map.of("teacherCode", CODE, "teacherName", "Asha Rao",
                "hmPhoneNumber", "9000000009", "schoolName", "ZP High School", "schoolCode", "SC-" + TENANT,
                "mandalName", "Kondapur", "tenant", TENANT, "environment", "dev");
        FirebaseFirestore.getInstance().collection("teacher").document(CODE).set(teacher);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void findTeacher(Activity activity, String code) {
        LauncherActivityTest.showTab(activity, 1);
        ((EditText) activity.findViewById(R.id.teacherCode)).setText(code);
        activity.findViewById(R.id.buttonLogin).performClick();
        // Lets the search result reach the views before callers read them.
        idle();
    }

    /** Finds the teacher, picks Class 6 / Section B / Science and starts; returns the log's id. */
    private String startSession(Activity activity) {
        findTeacher(activity, CODE);
        return chooseClassAndStart(activity);
    }

    /**
     * The spinner positions line up with the asserted log: class position 6 holds Class 6, section
     * position 2 holds Section B, and subject position 2 holds Science.
     */
    private String chooseClassAndStart(Activity activity) {
        ((Spinner) activity.findViewById(R.id.classSpinner)).setSelection(6);
        ((Spinner) activity.findViewById(R.id.sectionSpinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.subjectSpinner)).setSelection(2);
        idle();
        Button start = activity.findViewById(R.id.startSessionButton);
        // The start button must be enabled once all three choices are made, or the test fails
        // here.
        assertTrue(start.isEnabled());
        start.performClick();
        idle();
        // The same button toggles: after starting it reads End Session, and the next click ends
        // the session.
        assertEquals("End Session", start.getText().toString());
        return Cache.getRunVaule(app, Constants.TEACHER_SESSION_KEY);
    }

    private static DocumentSnapshot log(String key) {
        // getResult is read at once because the stub's get() returns an already completed task.
        return FirebaseFirestore.getInstance().collection(Constants.TEACHER_SESSION_LOGS).document(key).get().getResult();
    }

    @Test
    public void sessionStartsAndEndsWithADuration() {
        Activity activity = LauncherActivityTest.launch();
        String key = startSession(activity);

        assertEquals("Asha Rao", text(activity, R.id.tname));
        DocumentSnapshot started = log(key);
        assertEquals(CODE, started.getString("teacherCode"));
        assertEquals("Class 6", started.getString("class"));
        assertEquals("Section B", started.getString("section"));
        assertEquals("Science", started.getString("teachingSubject"));
        assertEquals("TV-TEACHER-1", started.getString("serial"));

        activity.findViewById(R.id.startSessionButton).performClick();
        idle();

        // The end time must be stored as a Timestamp, and the duration shown in seconds.
        assertTrue(log(key).getData().get("sessionEndDateTime") instanceof Timestamp);
        assertTrue(text(activity, R.id.duration).endsWith("secs"));
        // Ending clears the cached session key to an empty string rather than removing it.
        assertEquals("", Cache.getRunVaule(app, Constants.TEACHER_SESSION_KEY));
    }

    @Test
    public void homeShowsModelVersionAndTheOpenSession() {
        Activity activity = LauncherActivityTest.launch();
        assertEquals(Build.MODEL, text(activity, R.id.tv_model_in_homefragment));
        assertEquals("1.0", text(activity, R.id.tv_version_name_in_homefragment));
        assertEquals("No open session", text(activity, R.id.tv_teacher_name));

        startSession(activity);
        // The start time shown on the teacher tab is kept so it can be compared with Home's copy.
        String started = text(activity, R.id.startTime);
        LauncherActivityTest.showTab(activity, 0);
        assertEquals("Asha Rao", text(activity, R.id.tv_teacher_name));
        assertEquals("Science", text(activity, R.id.tv_teaching_subject));
        assertEquals(started, text(activity, R.id.tv_session_start_time));

        LauncherActivityTest.showTab(activity, 1);
        activity.findViewById(R.id.startSessionButton).performClick();
        LauncherActivityTest.showTab(activity, 0);
        assertEquals("No open session", text(activity, R.id.tv_teacher_name));
    }

    @Test
    public void openSessionIsRestoredWhenTheViewIsMadeAgain() {
        // The first activity only starts a session; the second launch builds a fresh view that
        // must restore that session from what the first left stored.
        String key = startSession(LauncherActivityTest.launch());

        Activity again = LauncherActivityTest.launch();
        LauncherActivityTest.showTab(again, 1);

        assertEquals(View.VISIBLE, again.findViewById(R.id.llSession).getVisibility());
        assertEquals("End Session", text(again, R.id.startSessionButton));
        assertEquals("Asha Rao", text(again, R.id.tname));
        assertEquals("9000000009", text(again, R.id.pnumber));
        // While the restored session is open, the class spinner stays locked on Class 6.
        assertFalse(again.findViewById(R.id.classSpinner).isEnabled());
        assertEquals("Class 6", ((Spinner) again.findViewById(R.id.classSpinner)).getSelectedItem());

        again.findViewById(R.id.startSessionButton).performClick();
        idle();
        assertTrue(log(key).getData().get("sessionEndDateTime") instanceof Timestamp);

        // After ending, the restored view can start a new session, whose log takes the teacher
        // code and tenant from the teacher record.
        DocumentSnapshot next = log(chooseClassAndStart(again));
        assertEquals(CODE, next.getString("teacherCode"));
        assertEquals(TENANT, next.getString("tenant"));
    }

    @Test
    public void endingARestoredSessionLeavesCloseUsable() {
        startSession(LauncherActivityTest.launch());
        Activity again = LauncherActivityTest.launch();
        LauncherActivityTest.showTab(again, 1);

        again.findViewById(R.id.startSessionButton).performClick();
        // Search is pressed before the end time's write comes back to the session's listener.
        again.findViewById(R.id.buttonLogin).performClick();
        idle();
        // The close button must still be enabled after the end click and the search have both been
        // handled.
        assertTrue(again.findViewById(R.id.closeSessionButton).isEnabled());
    }

    @Test
    public void unknownCodeToastsTeacherNotFound() {
        Activity activity = LauncherActivityTest.launch();
        findTeacher(activity, "NO-SUCH-CODE");

        assertEquals("Teacher not found", ShadowToast.getTextOfLatestToast());
        // An unknown code leaves the session panel hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.llSession).getVisibility());
    }
}
