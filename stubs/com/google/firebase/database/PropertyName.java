// Part of the stand-in for the Firebase Realtime Database (firebase-database): @PropertyName names the
// database key of a getter, setter or field when it differs from Firebase's rule (e.g. the upper-case "W").
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface PropertyName {
    String value();
}
