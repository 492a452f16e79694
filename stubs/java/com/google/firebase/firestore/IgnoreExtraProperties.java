/*
 * A stand-in for com.google.firebase.firestore.IgnoreExtraProperties, written for this project:
 * marks a model class whose unknown document fields toObject ignores (the stand-in ignores them
 * for every class). See DocumentSnapshot.
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
