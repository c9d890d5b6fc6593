/* Stand-in for Firebase Auth's PhoneAuthCredential: an empty credential type. */
package com.google.firebase.auth;

public class PhoneAuthCredential {
}
