/*
 * Picks one of seven static file tests by kind, so one FileFilter class can serve calls such as
 * File.listFiles(FileFilter). Kinds 0 to 4 use DashcamRecorder tests, 5 uses
 * MainActivity.isCsvShareable, and 6 and every other value use MainActivity.isSavedCsvFile.
 */
package com.zenmetor.bridge;

import java.io.File;
import java.io.FileFilter;

/** File filter whose test is selected by {@code kind}. */
public final class DashcamFileFilter implements FileFilter {
    public final int kind;

    public DashcamFileFilter(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file) {
        // The file goes unchanged to the chosen test and its boolean is returned directly.
        switch (kind) {
            case 0:
                return DashcamRecorder.isBufferClip(file);
            case 1:
                return DashcamRecorder.isLockableClip(file);
            case 2:
                return DashcamRecorder.isRecordingFile(file);
            case 3:
                return DashcamRecorder.isEventClip(file);
            case 4:
                return DashcamRecorder.isMp4File(file);
            case 5:
                return MainActivity.isCsvShareable(file);
            default:
                return MainActivity.isSavedCsvFile(file);
        }
    }
}
