/*
 * Shows the device model and the app version, which are set once when the view is made. It also
 * shows the open teacher session, which is read again from the run cache on every resume. A cached
 * start time is what decides whether a session is shown or "No open session".
 */
package com.lanbera.cdpcapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.core.Id;
import com.lanbera.cdpcapp.utils.PackageUtil;

/**
 * Shows the device model, the app version and the teacher session that TeacherFragment keeps
 * open in the cache.
 */
public class HomeFragment extends Fragment {

    /**
     * Kept as fields because onResume fills them, not onCreateView.
     */
    private TextView teacherName, teachingSubject, sessionStartTime;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // requireContext throws rather than returning null, so the readers below always get a
        // context.
        Context context = requireContext();

        TextView model = view.findViewById(R.id.tv_model_in_homefragment);
        TextView version = view.findViewById(R.id.tv_version_name_in_homefragment);
        teacherName = view.findViewById(R.id.tv_teacher_name);
        teachingSubject = view.findViewById(R.id.tv_teaching_subject);
        sessionStartTime = view.findViewById(R.id.tv_session_start_time);

        model.setText(Id.getMOdel(context));
        version.setText(PackageUtil.getVersionName(context, context.getPackageName()));
        return view;
    }

    /**
     * Read on every resume, so a session started or ended on the Teachers tab shows here.
     */
    @Override
    public void onResume() {
        super.onResume();
        String startTime = Cache.getRunVaule(requireContext(), Constants.TEACHER_SESSION_START_TIME);
        // Only the start time marks a session as open; the name and subject are not checked, and a
        // missing one makes setText show an empty view.
        if (startTime == null) {
            // Clearing the other two views keeps an ended session's subject and time from staying
            // on screen.
            teacherName.setText("No open session");
            teachingSubject.setText("");
            sessionStartTime.setText("");
        } else {
            teacherName.setText(Cache.getRunVaule(requireContext(), Constants.TEACHER_NAME));
            teachingSubject.setText(Cache.getRunVaule(requireContext(), Constants.TEACHER_SUBJECT));
            sessionStartTime.setText(startTime);
        }
    }
}
