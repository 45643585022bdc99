/*
 * Mutable holder for one recording. The path is fixed, while width, height and duration are filled
 * in later through setters.
 */
package gcd.bint.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A recorded video file; size and duration stay 0 / null until its metadata is read.
 */
@Getter
@Setter
public class VideoRecordModel {
    private final String filePath;
    private int videoWidth;
    private int videoHeight;
    private String duration;

    public VideoRecordModel(String filePath) {
        this.filePath = filePath;
    }
}
