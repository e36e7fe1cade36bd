/*
 * Builds a class name and a method name with decodeString and loads that class. It instantiates
 * the class through its Context constructor, even a non-public one, then invokes its declared
 * method that takes a Context and returns the result as a String. Any exception, such as a missing
 * class or member, a failing constructor or a result that is not a String, yields null.
 */
package com.netease.htprotect.device;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 反射调用 token 获取器。
 */
public final class DeclaredTokenLoader {

  /**
   * 以反射调用 private token 获取方法。
   */
  public static String loadDeclaredToken(Context context) {

    try {
      String className = decodeString(new char[] {}, "");
      Class<?> cls = Class.forName(className);
      Constructor<?> constructor = cls.getDeclaredConstructor(Context.class);
      // setAccessible lets a private or package-private constructor be called.
      // getDeclaredConstructor finds it, but newInstance would otherwise reject it.
      constructor.setAccessible(true);

      String methodName = decodeString(new char[] {}, "");
      Method method = cls.getDeclaredMethod(methodName, Context.class);
      method.setAccessible(true);

      // The instance is created only after both lookups succeed, so a missing method fails before
      // any constructor code runs.
      Object instance = constructor.newInstance(context);
      return (String) method.invoke(instance, context);
    } catch (Exception ignored) {
      return null;
    }

  }

  /**
   * 解密反射 token 获取常量。
   */
  private static String decodeString(char[] trgChars, String key) {
    // Rewrites the array in place and returns a String built from it. A char above 255 is XORed
    // with the low byte of the key char at i modulo the key length. A smaller char is rotated
    // right by one bit as a byte, mixed with its position, put through further byte rotations and
    // offsets, and then XORed with the same key byte. A non-empty array needs a non-empty key,
    // since the index is taken modulo the key length.
    int keyLen = key.length();
    for (int i = 0; i < trgChars.length; i++) {
      char c = trgChars[i];
      if (c > 255) {
        c = (char) ((c ^ (key.charAt(i % keyLen) & 255)) & 65535);
        trgChars[i] = c;
      } else {
        int r1 = ((((c << 7) | (c >> 1)) & 255) + i) & 255;
        int r2 = (r1 ^ i) & 255;
        int r3 = (r2 + 195) & 255;
        int r4 = (r3 >> 1) & 255;
        int r5 = (r3 << 7) & 255;
        int r6 = r4 ^ r5;
        int r7 = (r6 - 61) & 255;
        int r8 = (r7 >> 3) & 255;
        int r9 = (r7 << 5) & 255;
        int r10 = r8 | r9;
        char result = (char) ((r10 ^ (key.charAt(i % keyLen) & 255)) & 255);
        trgChars[i] = (char) (result & 65535);
      }
    }
    return new String(trgChars);
  }

}
