/*
 * Receives a restored contact, speed limit and medical note as a Kotlin three-argument function
 * and passes them to the regular or gate restore handler of MainActivity by kind, returning its
 * result. Both branches decode alike: p2 must be a non-null Integer, since intValue on null throws
 * NullPointerException.
 */
package com.zenmetor.bridge;

import kotlin.jvm.functions.Function3;

public final class TripleFunctionAdapter implements Function3<Object, Object, Object, Object> {
   public final int kind;
   public final MainActivity activity;

   public TripleFunctionAdapter(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object p1, Object p2, Object p3) {
      switch(this.kind) {
         case 0: {
            String contact = (String)p1;
            int speedLimitKmh = ((Integer)p2).intValue();
            String medicalNote = (String)p3;
            return MainActivity.onSafetyProfileRestored(this.activity, contact, speedLimitKmh, medicalNote);
         }
         default: {
            String contact = (String)p1;
            int speedLimitKmh = ((Integer)p2).intValue();
            String medicalNote = (String)p3;
            return MainActivity.onGateSafetyProfileRestored(this.activity, contact, speedLimitKmh, medicalNote);
         }
      }
   }
}
