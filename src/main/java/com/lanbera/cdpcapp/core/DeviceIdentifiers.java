/*
 * Reads a hardware serial number by querying system properties through reflection. It falls back
 * property by property to Build.SERIAL and returns null on failure.
 */
package com.lanbera.cdpcapp.core;

import android.os.Build;

import java.lang.reflect.Method;

public class DeviceIdentifiers {
    public static String getSerialNumber() {
        String serialNumber = null;

        try {

            Class<?> c = Class.forName("android.os.SystemProperties");

            Method get = c.getMethod("get", String.class);

            // SystemProperties.get is static, so the receiver passed to invoke is ignored; an
            // unset property comes back as the empty string, which triggers the next fallback.
            String value = (String) get.invoke(c, "gsm.sn1");
            System.out.println("1. Serial number gsm.sn1 : " + value);
            if (value.equals("")) {
                value = (String) get.invoke(c, "ril.serialnumber");
                System.out.println("2. Serial number ril.serialnumber : " + value);
            }

            if (value.equals("")) {
                value = (String) get.invoke(c, "ro.serialno");
                System.out.println("3. Serial number ro.serialno : " + value);
            }

            if (value.equals("")) {
                value = (String) get.invoke(c, "sys.serialnumber");
                System.out.println("4. Serial number sys.serialnumber : " + value);
            }

            if (value.equals("")) {
                value = Build.SERIAL;
                System.out.println("5. Serial number Buil.SERIAL : " + value);
            }

            // If none of the methods above worked, the result stays null
            if (!value.equals("unknown"))
                serialNumber = value;
        } catch (Exception e) {
            // Any reflection error, or a null property value reaching equals, lands here and
            // leaves the result null.
            e.printStackTrace();
        }

        return serialNumber;
    }
}
