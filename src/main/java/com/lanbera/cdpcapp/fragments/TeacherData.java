/*
 * Holds one teacher record as sixteen string fields, all set by the one constructor and never
 * changed afterwards. Four of them can be read back through getters: environment, teacher,
 * teacherCode and tenant. The other twelve have no getter in this class.
 */
package com.lanbera.cdpcapp.fragments;

/**
 * A teacher document as TeacherFragment reads it, field for field.
 */
public class TeacherData {
    /**
     * Every field is final, so a TeacherData cannot change once it is built.
     */
    private final String categoryName;
    private final String districtName;
    private final String environment;
    private final String hmName;
    private final String hmPhoneNumber;
    private final String managementName;
    private final String mandalName;
    private final String schoolCode;
    private final String schoolName;
    private final String section;
    private final String teacher;
    private final String teacherCode;
    private final String teacherName;
    private final String teachingSubject;
    private final String tenant;
    private final String zone;

    /**
     * All sixteen parameters are Strings passed by position, so the compiler cannot catch two
     * swapped values; every call must follow exactly this order.
     */
    public TeacherData(String categoryName, String districtName, String environment, String hmName,
                       String hmPhoneNumber, String managementName, String mandalName, String schoolCode,
                       String schoolName, String section, String teacher, String teacherCode,
                       String teacherName, String teachingSubject, String tenant, String zone) {
        this.categoryName = categoryName;
        this.districtName = districtName;
        this.environment = environment;
        this.hmName = hmName;
        this.hmPhoneNumber = hmPhoneNumber;
        this.managementName = managementName;
        this.mandalName = mandalName;
        this.schoolCode = schoolCode;
        this.schoolName = schoolName;
        this.section = section;
        this.teacher = teacher;
        this.teacherCode = teacherCode;
        this.teacherName = teacherName;
        this.teachingSubject = teachingSubject;
        this.tenant = tenant;
        this.zone = zone;
    }

    /**
     * Returns the reference the constructor was given, null included.
     */
    public String getEnvironment() {
        return environment;
    }

    public String getTeacher() {
        return teacher;
    }

    public String getTeacherCode() {
        return teacherCode;
    }

    public String getTenant() {
        return tenant;
    }
}
