/*
 * Feature entries shown on the main list, each pairing an icon with a name. Their declaration
 * order matters because list positions are used directly as ordinals, and CAP_ON_LIST has one flag
 * per value.
 */
package com.obtatec.anti.stolen;

public enum Option {
    PHONE_LOCATION(R.drawable.ic_phone_location, R.string.option_phone_location),
    REMOTE_LOCK(R.drawable.ic_remote_lock, R.string.option_remote_lock),
    DATA_BACKUP(R.drawable.ic_data_backup, R.string.option_data_backup),
    DATA_ERASE(R.drawable.ic_data_erase, R.string.option_data_erase);

    private final int mImgResId;
    private final int mNameResId;

    private Option(int imgId, int nameId) {
        mImgResId = imgId;
        mNameResId = nameId;
    }

    public int getImgResId() {
        return mImgResId;
    }

    public int getNameResId() {
        return mNameResId;
    }
}
