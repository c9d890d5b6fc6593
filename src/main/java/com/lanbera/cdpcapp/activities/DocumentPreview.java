/*
 * Checks that a downloaded document exists, works out its MIME type from the file extension and
 * asks the system to open it with ACTION_VIEW. The intent grants the viewer read access to the
 * file's URI. This screen stays open behind the viewer, and a toast appears when no app handles
 * the type.
 */
package com.lanbera.cdpcapp.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.utils.AppInstallUtil;
import com.lanbera.cdpcapp.utils.FileUtils;

import java.io.File;
import java.util.Locale;

/**
 * Hands a downloaded document, whose path comes in the "document" extra, to the device's viewer.
 */
public class DocumentPreview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_preview);
        getSupportActionBar().hide();
        findViewById(R.id.doc_back_icon).setOnClickListener(v -> finish());

        String documentPath = getIntent().getStringExtra("document");
        if (!FileUtils.isExist(documentPath)) {
            Toast.makeText(getApplicationContext(), "File is not yet download. Please wait.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        File document = new File(documentPath);
        String name = document.getName();
        // Takes the text after the last dot, lowercased, so "Notes.PDF" gives "pdf"; with no dot
        // lastIndexOf returns -1 and the whole name is used.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(AppInstallUtil.uriFromFile(this, document), mimeType != null ? mimeType : "*/*");
        // Lets the receiving app read the given URI for this request.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app found to open this document.", Toast.LENGTH_SHORT).show();
        }
    }
}
