/*
 * Maps one tvdevice document. Its public fields are named after the document's snake_case keys so
 * that Firestore's toObject can fill them, and each getter returns its field unchanged.
 */
package com.lanbera.cdpcapp.model;

/**
 * A tvdevice document as the device list shows it; Firestore fills the fields by name.
 */
public class DeviceModel {
    /**
     * A field stays null when the document lacks the matching key, so the list must cope with null
     * values.
     */
    public String serial;
    public String school_code;
    public String school_name;
    public String phone_number;
    public String user_name;
    public String mandal_name;
    public String district_name;
    public String standard;
    public String section;
    public String device_status;

    public String getSerial() {
        return serial;
    }

    public String getSchool_code() {
        return school_code;
    }

    public String getSchool_name() {
        return school_name;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getMandal_name() {
        return mandal_name;
    }

    public String getDistrict_name() {
        return district_name;
    }

    public String getStandard() {
        return standard;
    }

    public String getSection() {
        return section;
    }

    public String getDevice_status() {
        return device_status;
    }
}
