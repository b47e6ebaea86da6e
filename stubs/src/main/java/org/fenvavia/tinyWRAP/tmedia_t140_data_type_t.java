// Stand-in for the enum of the native media stack's Java wrapper, which can't be had: the kinds
// of T.140 (real-time text) data the app sends and receives.
package org.fenvavia.tinyWRAP;

public enum tmedia_t140_data_type_t {
    tmedia_t140_data_type_utf8,
    tmedia_t140_data_type_backspace,
    tmedia_t140_data_type_cr_lf,
    tmedia_t140_data_type_bell
}
