/*
 * Runs a teacher's class-session screen backed by Firestore: a teacher code entered in the search
 * layout is looked up in the "teacher" collection, the matching details fill the session layout,
 * and once class, section and subject are chosen a session log document is added to the
 * session-log collection. That document's generated id is kept in Cache under TEACHER_SESSION_KEY,
 * and it acts as the "session running" flag. When the view is rebuilt while that id is stored, the
 * session layout is restored from cached values and a snapshot listener reloads the teacher.
 * Ending the session writes the end timestamp to the same document and clears the id. The
 * Start/End button's label doubles as the state that decides which of the two actions a click
 * performs.
 */
package com.lanbera.cdpcapp.fragments;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;
import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.core.Id;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The UI state lives in widget enabled flags and labels, in teacherData, and in Cache entries that
 * outlive the view. Handlers read and rewrite these in several places, so a change to one path
 * usually needs the matching change in the others.
 */
public class TeacherFragment extends Fragment {

    EditText editTextteacherCode;
    Button searchButton;
    private Button closeSessionButton;
    private Spinner classSpinner, sectionSpinner, subjectSpinner;
    private Button startSessionButton;
    private TextView startTime, endTime, duration;
    private TextView teacherNameView, phoneNumberView, schoolNameView, schoolCodeView, mandalNameView;
    private LinearLayout llSearch, llSession;
    /**
     * Set only from the "teacher" document found by checkTeacherCode; the session log takes these
     * values from teacherData instead.
     */
    private String teacherCode, tenant, environment;
    /**
     * Set to true when End Session is pressed; from then on the session-document listener stops
     * reloading the teacher and disabling Close. It is never reset within this fragment instance.
     */
    private  boolean isSessionManuallyEnded= false;
    /**
     * Filled by checkTeacherCode or by the snapshot listeners; the Start Session path dereferences
     * it, so a lookup must have completed before a session starts.
     */
    private TeacherData teacherData;
    FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Returns the device's local wall-clock time as "HH:mm:ss", for example "14:05:09". On API
     * levels below 26 (O) java.time is not used and the result is null.
     */
    public static  String getCurrentTime() {
        LocalTime currentTime = null;
        DateTimeFormatter formatter = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            currentTime = LocalTime.now();
            formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? currentTime.format(formatter) : null;
    }

    /**
     * Parses an "HH:mm:ss" string into a Date on the format's default day; an unparseable string
     * is logged and gives null.
     */
    public static  Date parseTimeString(String timeString) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        try {
            return timeFormat.parse(timeString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both times are parsed with the same pattern and time zone, so their difference is just the
     * time-of-day gap. The result is shown without zero padding: 09:15:30 to 10:20:45 gives
     * "1:5:15", 09:00:00 to 09:02:05 gives "2:5", and a gap under a minute gives "45 secs". An end
     * before the start, as across midnight, never satisfies the > 0 tests. For example, 23:00:00
     * to 00:00:00 yields "-82800 secs".
     */
    public static String calculateDurationAsString(String startTimeString, String endTimeString) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        try {
            Date sTime = timeFormat.parse(startTimeString);
            Date eTime = timeFormat.parse(endTimeString);
            long durationInMillis = eTime.getTime() - sTime.getTime();
            long durationInSeconds = durationInMillis / 1000;
            long durationInMinutes = durationInSeconds / 60;
            long durationInHours = durationInMinutes / 60;
            if (durationInHours > 0) {
                return String.format("%d:%d:%d", durationInHours, durationInMinutes % 60, durationInSeconds % 60);
            } else if (durationInMinutes > 0) {
                return String.format("%d:%d", durationInMinutes, durationInSeconds % 60);
            } else {
                return String.format("%d secs", durationInSeconds);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached only when either string fails to parse.
        return "Error calculating duration";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_teacher, container, false);

        // Initialize UI components
        editTextteacherCode = view.findViewById(R.id.teacherCode);
        searchButton = view.findViewById(R.id.buttonLogin);
        classSpinner = view.findViewById(R.id.classSpinner);
        sectionSpinner = view.findViewById(R.id.sectionSpinner);
        subjectSpinner = view.findViewById(R.id.subjectSpinner);
        startSessionButton = view.findViewById(R.id.startSessionButton);
        closeSessionButton = view.findViewById(R.id.closeSessionButton);
        // Close returns to the search layout without touching Firestore or the cached session id.
        closeSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextteacherCode.setText("");
                llSearch.setVisibility(View.VISIBLE);
                llSession.setVisibility(View.GONE);
            }
        });
        startTime = view.findViewById(R.id.startTime);
        endTime = view.findViewById(R.id.endTime);
        duration = view.findViewById(R.id.duration);
        teacherNameView = view.findViewById(R.id.tname);
        phoneNumberView = view.findViewById(R.id.pnumber);
        schoolNameView = view.findViewById(R.id.sname);
        schoolCodeView = view.findViewById(R.id.scode);
        mandalNameView = view.findViewById(R.id.mname);
        llSearch = view.findViewById(R.id.llSearch);
        llSession = view.findViewById(R.id.llSession);

        // Set initial visibility
        llSearch.setVisibility(View.VISIBLE);
        llSession.setVisibility(View.GONE);

        // This stored session id is read once, here, and captured by the listeners below. Later
        // clicks in this view still see this value, not the id of a session started after the view
        // was created.
        String key= Cache.getRunVaule(requireContext(), Constants.TEACHER_SESSION_KEY);


        // Index 0 of each list is a placeholder; checkEnableButton treats position 0 as "nothing
        // chosen" and keeps Start disabled.
        List<String> classList = Arrays.asList("Select Class", "Class 1", "Class 2", "Class 3", "Class 4","Class 5", "Class 6", "Class 7", "Class 8", "Class 9","Class 10");
        List<String> sectionList = Arrays.asList("Select Section","Section A", "Section B", "Section C", "Section D","Section E", "Section F");
        List<String> subjectList = Arrays.asList("Select Subject","Maths", "Science", "History", "Telugu","Hindi", "English");

        ArrayAdapter<String> classAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,classList);
        ArrayAdapter<String> sectionAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,sectionList);
        ArrayAdapter<String> subjectAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,subjectList);
        classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        classSpinner.setAdapter(classAdapter);
        sectionSpinner.setAdapter(sectionAdapter);
        subjectSpinner.setAdapter(subjectAdapter);


        // Check for sessions
        if (key != null && !key.isEmpty()) {
            // This listener stays attached and fires again on every change to the session
            // document. While the document exists and the session was not ended here, it reloads
            // the teacher by the stored code and keeps Close disabled.
            db.collection(Constants.TEACHER_SESSION_LOGS).document(key)
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                            if (e != null) {
                                handleFirestoreError("Error fetching teacher session logs", e);
                                return;
                            }
                            // A deleted or missing session document, or a session ended in this
                            // view, leaves the UI as it is.
                            if (documentSnapshot != null && documentSnapshot.exists() && !isSessionManuallyEnded) {
                                snapshotToTeacherData(documentSnapshot).getTeacher();
                                // The session log stores the teacher code, so the code field and
                                // the teacher lookup are rebuilt from it after a restart.
                                String teacherCode = documentSnapshot.getString("teacherCode");
                                editTextteacherCode.setText(teacherCode);
                                searchTeacherByCode(teacherCode);
                                closeSessionButton.setEnabled(false);
                                closeSessionButton.setBackgroundTintList(getResources().getColorStateList(R.color.grey));

                            }
                        }
                    });
        }

        // Set up click listeners
        searchButton.setOnClickListener(v -> {
            // A new search wipes the previous session's times and choices. Resetting the spinners
            // to 0 also fires their item-selected listeners, which grey out Start until fresh
            // choices are made.
            endTime.setText("");
            startTime.setText("");
            duration.setText("");
            classSpinner.setEnabled(true);
            sectionSpinner.setEnabled(true);
            subjectSpinner.setEnabled(true);
            classSpinner.setSelection(0);
            sectionSpinner.setSelection(0);
            subjectSpinner.setSelection(0);
            closeSessionButton.setEnabled(true);
            closeSessionButton.setBackgroundTintList(getResources().getColorStateList(R.color.green));
            // Surrounding spaces are trimmed so the Firestore equality query matches the stored
            // code.
            String teacherCode = editTextteacherCode.getText().toString().trim();
            checkTeacherCode(teacherCode);
        });

        startSessionButton.setOnClickListener(view1 -> {
            if(startSessionButton.isEnabled()){
                // The button label is the mode switch: "Start Session" creates a log document, and
                // any other label ends the current one.
                if(startSessionButton.getText().toString().equals("Start Session")){
                    FirebaseFirestore db = FirebaseFirestore.getInstance();

                    String formattedTime = getCurrentTime();
                    startTime.setText(formattedTime);
                    // Saved under its own key; the restore path reads "start_time", which
                    // saveToSharedPreferences writes.
                    Cache.saveRunValue(getContext(), "session_start_time",formattedTime);

                    String selectedClass = classSpinner.getSelectedItem().toString();
                    String selectedSection = sectionSpinner.getSelectedItem().toString();
                    String selectedSubject = subjectSpinner.getSelectedItem().toString();
                    Cache.saveRunValue(getContext(), Constants.TEACHER_SUBJECT,selectedSubject);
                    String serial = Id.getSerial(getContext());
                    Map<String, Object> sessionLog = new HashMap<>();
                    // Start time uses the device clock via Timestamp.now(). The end field starts
                    // as an empty string and is overwritten with a Timestamp when the session
                    // ends.
                    sessionLog.put("sessionStartDateTime",  Timestamp.now());
                    sessionLog.put("sessionEndDateTime", "");
                    sessionLog.put("serial", serial);
                    sessionLog.put("teacherCode", teacherData.getTeacherCode());
                    sessionLog.put("class", selectedClass);
                    sessionLog.put("section", selectedSection);
                    sessionLog.put("teachingSubject", selectedSubject);
                    sessionLog.put("tenant", teacherData.getTenant());
                    sessionLog.put("environment", teacherData.getEnvironment());

                    // add() creates a document with a Firestore-generated id. That id becomes the
                    // session key, and only once the write succeeds.
                    db.collection(Constants.TEACHER_SESSION_LOGS)
                            .add(sessionLog)
                            .addOnSuccessListener(documentReference -> {
                                if (documentReference != null) {
                                    Log.d("TeacherFragment", "Session started: " + documentReference.getId());
                                    // Storing the id is what makes the next onCreateView take the
                                    // restore path and makes End Session update this document.
                                    Cache.saveRunValue(getContext(), Constants.TEACHER_SESSION_KEY, documentReference.getId());
                                    Toast.makeText(getContext(), "Session Started", Toast.LENGTH_SHORT).show();
                                    classSpinner.setEnabled(false);
                                    sectionSpinner.setEnabled(false);
                                    subjectSpinner.setEnabled(false);
                                    searchButton.setEnabled(false);
                                    editTextteacherCode.setEnabled(false);
                                    searchButton.setBackgroundTintList(getResources().getColorStateList(R.color.grey));
                                    startSessionButton.setText("End Session");
                                    startSessionButton.setBackgroundTintList(getResources().getColorStateList(R.color.red));
                                    closeSessionButton.setEnabled(false);
                                    closeSessionButton.setBackgroundTintList(getResources().getColorStateList(R.color.grey));
                                }
                            })
                            .addOnFailureListener(e -> Log.w("TeacherFragment", "Error starting session", e));

                    // This runs right after add() is issued, not after it succeeds, so the cached
                    // start time, positions and teacher fields are saved even if the write fails.
                    saveToSharedPreferences();
                }else {

                    closeSessionButton.setEnabled(true);
                    closeSessionButton.setBackgroundTintList(getResources().getColorStateList(R.color.green));

                    String endformattedTime = getCurrentTime();
                    endTime.setText(endformattedTime);

                    // Both times come from the text views. After a restore, the start value is the
                    // cached "start_time" text, so the duration still spans the whole session.
                    String durationBetweenTimes = calculateDurationAsString(startTime.getText().toString(), endTime.getText().toString());
                    duration.setText(durationBetweenTimes);

                    // Set before saving and before the Firestore update, so the still-attached
                    // session listener cannot re-disable Close meanwhile.
                    isSessionManuallyEnded = true;
                    // Saved before the spinners are reset below, so the cached positions are those
                    // the session used.
                    saveToSharedPreferences();
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    classSpinner.setEnabled(true);
                    sectionSpinner.setEnabled(true);
                    subjectSpinner.setEnabled(true);
                    searchButton.setEnabled(true);
                    editTextteacherCode.setEnabled(true);
                    searchButton.setBackgroundTintList(getResources().getColorStateList(R.color.green));
                    classSpinner.setSelection(0);
                    sectionSpinner.setSelection(0);
                    subjectSpinner.setSelection(0);
                    startSessionButton.setText("Start Session");
                    startSessionButton.setBackgroundTintList(getResources().getColorStateList(R.color.grey));
                    Toast.makeText(getContext(), "Session Ended", Toast.LENGTH_SHORT).show();
                    // The document id is read from Cache, which still holds it because it is
                    // cleared only in the success callback. An empty or null id here would make
                    // document() throw.
                    db.collection(Constants.TEACHER_SESSION_LOGS)
                            .document(Cache.getRunVaule(getContext(), Constants.TEACHER_SESSION_KEY))
                            .update("sessionEndDateTime", Timestamp.now())
                            .addOnSuccessListener(aVoid -> {
                                // Clearing the key to an empty string makes the next onCreateView
                                // skip the restore path.
                                Cache.saveRunValue(requireContext(), Constants.TEACHER_SESSION_KEY,"");
                                Log.d("end_session","Updated: ");
                                editTextteacherCode.setText("");
                                startSessionButton.setText("Start Session");
                                startSessionButton.setBackgroundTintList(getResources().getColorStateList(R.color.grey));
                            })
                            .addOnFailureListener(e -> handleFirestoreError("Error ending session", e));

                    // Passes the session id captured at view creation, not a fixed key name, to
                    // Cache.clearCache.
                    Cache.clearCache(getContext(),key);
                    clearCache();
                }
            }
        });

        // Each spinner reports only its own position, but checkEnableButton also checks all three
        // current selections, so Start enables only once every spinner is off its placeholder.
        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkEnableButton(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Treated like the placeholder position, which keeps Start disabled.
                checkEnableButton(0);
            }
        });

        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkEnableButton(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                checkEnableButton(0);
            }
        });

        subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkEnableButton(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                checkEnableButton(0);
            }
        });

        // Restore UI state if session is active
        if (key != null && !key.isEmpty()) {
            llSearch.setVisibility(View.GONE);
            llSession.setVisibility(View.VISIBLE);
            startSessionButton.setEnabled(true);

            Cache.getEnrollmentStatus(getContext(), key);
            // Positions saved by saveToSharedPreferences when the session started. Setting them
            // fires the item-selected listeners, and checkEnableButton then keeps the spinners
            // locked because the key is stored.
            int classPosition = Cache.getIntVaule(requireContext(),"selectedClassPosition");
            int sectionPosition = Cache.getIntVaule(requireContext(),"selectedSectionPosition");
            int subjectPosition = Cache.getIntVaule(requireContext(),"selectedSubjectPosition");

            classSpinner.setSelection(classPosition);
            sectionSpinner.setSelection(sectionPosition);
            subjectSpinner.setSelection(subjectPosition);

            classSpinner.setEnabled(false);
            sectionSpinner.setEnabled(false);
            subjectSpinner.setEnabled(false);

            // These are the display texts saved at session start; the phone view holds the
            // head-master number that checkTeacherCode showed.
            String tname = Cache.getRunVaule(requireContext(), "teacherName");
            String pnumber = Cache.getRunVaule(requireContext(), "phoneNumber");
            String sname = Cache.getRunVaule(requireContext(), "schoolName");
            String scode = Cache.getRunVaule(requireContext(), "schoolCode");
            String mname = Cache.getRunVaule(requireContext(), "mandalName");
            String stime = Cache.getRunVaule(requireContext(), "start_time");
            startTime.setText(stime);
            classSpinner.setEnabled(false);
            sectionSpinner.setEnabled(false);
            subjectSpinner.setEnabled(false);
            teacherNameView.setText(tname);
            phoneNumberView.setText(pnumber);
            schoolNameView.setText(sname);
            schoolCodeView.setText(scode);
            mandalNameView.setText(mname);


            // Restored as End Session in red, so the next click takes the ending branch.
            startSessionButton.setEnabled(true);
            startSessionButton.setBackgroundTintList(getResources().getColorStateList(R.color.red));
            startSessionButton.setText("End Session");

            classSpinner.setEnabled(false);
            sectionSpinner.setEnabled(false);
            subjectSpinner.setEnabled(false);

        }

        return view;
    }

    /**
     * Copies sixteen string fields by name, in the constructor's argument order. A field missing
     * from the document becomes null, and any exception gives a null result instead of throwing.
     * It is also called on a session-log document, where most of these fields are absent.
     */
    private TeacherData snapshotToTeacherData(DocumentSnapshot documentSnapshot) {
        try {
            return new TeacherData(
                    documentSnapshot.getString("categoryName"),
                    documentSnapshot.getString("districtName"),
                    documentSnapshot.getString("environment"),
                    documentSnapshot.getString("hmName"),
                    documentSnapshot.getString("hmPhoneNumber"),
                    documentSnapshot.getString("managementName"),
                    documentSnapshot.getString("mandalName"),
                    documentSnapshot.getString("schoolCode"),
                    documentSnapshot.getString("schoolName"),
                    documentSnapshot.getString("section"),
                    documentSnapshot.getString("teacher"),
                    documentSnapshot.getString("teacherCode"),
                    documentSnapshot.getString("teacherName"),
                    documentSnapshot.getString("teachingSubject"),
                    documentSnapshot.getString("tenant"),
                    documentSnapshot.getString("zone")
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike checkTeacherCode, this attaches a listener that stays registered and fires on every
     * change to matching teacher documents. Each firing replaces teacherData with the first match.
     */
    private void searchTeacherByCode(String teacherCode) {
        db.collection("teacher").whereEqualTo("teacherCode", teacherCode)
                .addSnapshotListener((value, e) -> {
                    if (e != null) {
                        handleFirestoreError("Error fetching teacher details", e);
                        return;
                    }
                    // With several documents sharing a code, only the first returned is used; no
                    // match only shows a toast.
                    if (value != null && !value.isEmpty()) {
                        DocumentSnapshot documentSnapshot = value.getDocuments().get(0);
                        // Handle teacher details
                        processTeacherData(documentSnapshot);
                    } else {
                        showToast("Teacher not found");
                    }
                });
    }

    /**
     * Replaces teacherData with a value that is null if mapping failed.
     */
    private void processTeacherData(DocumentSnapshot documentSnapshot) {
        teacherData = snapshotToTeacherData(documentSnapshot);
    }

    private void handleFirestoreError(String message, Exception e) {
        showToast(message + ": " + e.getMessage());
    }

    /**
     * One-shot lookup behind the Search button. On a match it switches to the session layout,
     * fills the detail views, sets teacherCode, tenant and environment, and builds teacherData. No
     * match keeps or returns to the search layout.
     */
    private void checkTeacherCode(String teacherCode) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("teacher").whereEqualTo("teacherCode", teacherCode).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot querySnapshot = task.getResult();
                            if (querySnapshot != null && !querySnapshot.isEmpty()) {
                                llSearch.setVisibility(View.GONE);
                                llSession.setVisibility(View.VISIBLE);
                                // If several documents share the code, the first in query order
                                // wins.
                                DocumentSnapshot document = querySnapshot.getDocuments().get(0);
                                String categoryName = document.getString("categoryName");
                                String districtName = document.getString("districtName");
                                environment = document.getString("environment");
                                String hmName = document.getString("hmName");
                                String hmPhoneNumber = document.getString("hmPhoneNumber");
                                String managementName = document.getString("managementName");
                                String mandalName = document.getString("mandalName");
                                String schoolCode = document.getString("schoolCode");
                                String schoolName = document.getString("schoolName");
                                String section = document.getString("section");
                                String teacher = document.getString("teacher");
                                TeacherFragment.this.teacherCode = document.getString("teacherCode");
                                String teacherName = document.getString("teacherName");
                                // Cached so other screens can read the teacher name. clearCache
                                // removes it when a session ends.
                                Cache.saveRunValue(getContext(), Constants.TEACHER_NAME,teacherName);
                                String teachingSubject = document.getString("teachingSubject");
                                tenant = document.getString("tenant");
                                String zone = document.getString("zone");

                                teacherNameView.setText(teacherName);
                                // The phone field shows the head-master phone number from the
                                // document.
                                phoneNumberView.setText(hmPhoneNumber);
                                schoolNameView.setText(schoolName);
                                schoolCodeView.setText(schoolCode);
                                mandalNameView.setText(mandalName);

                                teacherData = new TeacherData(categoryName, districtName, environment, hmName, hmPhoneNumber,
                                        managementName, mandalName, schoolCode, schoolName, section, teacher,
                                        TeacherFragment.this.teacherCode, teacherName, teachingSubject, tenant, zone);
                            } else {
                                llSearch.setVisibility(View.VISIBLE);
                                llSession.setVisibility(View.GONE);
                                showToast("Teacher not found");
                            }
                        } else {
                            // Reached on a failed query; task.getException() is non-null for an
                            // unsuccessful task.
                            showToast("Error: " + task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Recomputes the Start button and search controls from the spinners and the current mode. A
     * position of 0 from the firing spinner disables Start even if the other two are chosen.
     */
    private void checkEnableButton(int position) {
        boolean enableSessionSpinner = false;
        if (position != 0) {
            // All three spinners must have left their placeholder entries, not only the one that
            // fired.
            if (classSpinner.getSelectedItem() != null && classSpinner.getSelectedItem() != "Select Class" &&
                    sectionSpinner.getSelectedItem() != null && sectionSpinner.getSelectedItem() != "Select Section" &&
                    subjectSpinner.getSelectedItem() != null && subjectSpinner.getSelectedItem() != "Select Subject") {
                enableSessionSpinner = true;

            }
        }
        // Unlike the onCreateView copy, this reads the key afresh on every call, so it reflects a
        // session started or ended in this view.
        String key= Cache.getRunVaule(requireContext(), Constants.TEACHER_SESSION_KEY);

        startSessionButton.setEnabled(enableSessionSpinner);
        // During a running session, search, code entry and Close stay disabled so a new lookup
        // cannot replace teacherData mid-session.
        if(startSessionButton.getText().equals("End Session")){
            classSpinner.setEnabled(true);
            sectionSpinner.setEnabled(true);
            subjectSpinner.setEnabled(true);
            editTextteacherCode.setEnabled(false);
            searchButton.setEnabled(false);
            closeSessionButton.setEnabled(false);
            searchButton.setBackgroundTintList(getResources().getColorStateList(R.color.grey));

        }else {
            classSpinner.setEnabled(true);
            sectionSpinner.setEnabled(true);
            subjectSpinner.setEnabled(true);
            searchButton.setEnabled(true);
            searchButton.setBackgroundTintList(getResources().getColorStateList(R.color.green));
            // Only a complete selection turns Start green and resets its label; otherwise it is
            // greyed but keeps its label.
            if (enableSessionSpinner) {
                startSessionButton.setBackgroundTintList(getResources().getColorStateList(R.color.green));
                startSessionButton.setText("Start Session");
            } else {
                startSessionButton.setBackgroundTintList(getResources().getColorStateList(R.color.grey));
            }
        }
        // Applied last, so while a session id is stored it overrides both branches above and keeps
        // the spinners locked.
        if (key != null && !key.isEmpty()) {

            classSpinner.setEnabled(false);
            sectionSpinner.setEnabled(false);
            subjectSpinner.setEnabled(false);

        }
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Writes the values the restore path in onCreateView reads back: the teacher code text, the
     * three spinner positions, the start time and the five detail texts. It also writes the end
     * time text under "end_timem".
     */
    private void saveToSharedPreferences() {
        Cache.saveRunValue(requireContext(), "teacherCode", editTextteacherCode.getText().toString());
        Cache.saveIntValue(requireContext(), "selectedClassPosition", classSpinner.getSelectedItemPosition());
        Cache.saveIntValue(requireContext(), "selectedSectionPosition", sectionSpinner.getSelectedItemPosition());
        Cache.saveIntValue(requireContext(), "selectedSubjectPosition", subjectSpinner.getSelectedItemPosition());
        Cache.saveRunValue(requireContext(), "start_time", startTime.getText().toString());
        Cache.saveRunValue(requireContext(), "teacherName", teacherNameView.getText().toString());
        Cache.saveRunValue(requireContext(), "phoneNumber", phoneNumberView.getText().toString());
        Cache.saveRunValue(requireContext(), "schoolName", schoolNameView.getText().toString());
        Cache.saveRunValue(requireContext(), "schoolCode", schoolCodeView.getText().toString());
        Cache.saveRunValue(requireContext(), "mandalName", mandalNameView.getText().toString());
        Cache.saveRunValue(requireContext(), "end_timem", endTime.getText().toString());
    }

    /**
     * Removes the teacher name, subject and "session_start_time" entries. The values written by
     * saveToSharedPreferences stay cached until the next save overwrites them.
     */
    private void clearCache() {
        Cache.clearCache(requireContext(), Constants.TEACHER_NAME);
        Cache.clearCache(requireContext(), Constants.TEACHER_SUBJECT);

        Cache.clearCache(requireContext(), "session_start_time");

    }

}
