package org.fenvavia.ngn.media;

/**
 * Media of a session. The T140 types carry real-time text, alone or with audio and video.
 */
public enum NgnMediaType {
    None,
    Audio,
    T140,
    AudioT140,
    VideoT140,
    AudioVideoT140,
    Chat,
    FileTransfer;

    /**
     * True for the call types: audio, text, or audio/video with text.
     */
    public static boolean isAudioVideoT140Type(NgnMediaType type) {
        return type == Audio || type == T140 || type == AudioT140 || type == VideoT140 || type == AudioVideoT140;
    }

    public static boolean isFileTransfer(NgnMediaType type) {
        return type == FileTransfer;
    }

    public static boolean isChat(NgnMediaType type) {
        return type == Chat;
    }
}
