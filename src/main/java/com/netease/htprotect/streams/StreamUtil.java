package com.netease.htprotect.streams;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 从流中读取内容的工具类.
 */
public final class StreamUtil {

    /**
     * Reads the contents of an inputstream into a string.
     *
     * @param inputStream Stream to read.
     * @param encoding Name of character encoding to use.
     * @return The contents of the stream, as a string.
     */
    private static String readString(InputStream inputStream, String encoding) {
        if ((inputStream == null) || (isBlank(encoding))) {
            return null;
        }

        String output = null;

        try {
            output = new String(readBytes(inputStream), encoding);
        } catch (UnsupportedEncodingException e) {
            // Fail silently and return null.
        }

        return output;
    }


    /**
     * Close quietly, ignoring null and IOExceptions.
     *
     * @param closeables Closeables to close
     */
    private static void closeQuietly(Closeable... closeables) {

        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }

    }


    private static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }

        int strLen = str.length();

        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }


    /**
     * Reads the contents of an inputstream into a byte array.
     *
     * @param inputStream Stream to read.
     * @return Returns the contents of the stream, as an array of bytes.
     */
    public static byte[] readBytes(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        ByteArrayOutputStream output = readAll(inputStream);
        return output == null ? null : output.toByteArray();
    }


    /**
     * Consumes the inputStream until there is nothing left to consume.
     *
     * @param inputStream Stream to read.
     * @return Returns the contents of the stream, as an ByteArrayOutputStream.
     */

    private static ByteArrayOutputStream readAll(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        ByteArrayOutputStream output;

        try {
            int readCount;
            int bufferSize = 1024;
            output = new ByteArrayOutputStream();

            byte[] buffer = new byte[bufferSize];
            while ((readCount = inputStream.read(buffer, 0, bufferSize)) != -1) {
                output.write(buffer, 0, readCount);
            }
        } catch (IOException e) {
            output = null;
        } finally {
            closeQuietly(inputStream);
        }
        return output;
    }


}
