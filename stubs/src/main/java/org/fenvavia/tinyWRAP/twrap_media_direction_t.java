// Stand-in for the enum of the native media stack's Java wrapper, which can't be had: the
// direction in which a media stream flows.
package org.fenvavia.tinyWRAP;

public enum twrap_media_direction_t {
    twrap_media_none,
    twrap_media_send,
    twrap_media_receive,
    twrap_media_send_receive
}
