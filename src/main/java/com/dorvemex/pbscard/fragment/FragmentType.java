/*
 * String keys naming the screens that MainActivity.showFragment opens; CurrentRideFragment passes
 * CARD_CHARGE to go on to card charging.
 */
package com.dorvemex.pbscard.fragment;

public class FragmentType {

    public static final String STATUS = "STATUS";
    public static final String CURRENT_RIDE = "CURRENT_RIDE";
    public static final String READER_CONNECT = "READER_CONNECT";
    public static final String READER_UPDATE = "READER_UPDATE";
    public static final String CARD_CHARGE = "CARD_CHARGE";
}
