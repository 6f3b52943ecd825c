package com.lorretix.e_medicinepatient.utils;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils
{
    public static byte[] readFile(String filePath) throws IOException
    {
        File file = new File(filePath);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream inputStream = new DataInputStream(new FileInputStream(file)))
        {
            inputStream.readFully(data);
        }
        return data;
    }

    public static void saveFile(byte[] data, String filePath) throws IOException
    {
        try (FileOutputStream outputStream = new FileOutputStream(filePath))
        {
            outputStream.write(data);
        }
    }

    /**
     * Writes the bytes to a temporary file in the cache and returns a descriptor open on it. The
     * file itself is deleted at once, so the decrypted data stays reachable only through the
     * descriptor.
     */
    public static FileDescriptor getTempFileDescriptor(Context context, byte[] data) throws IOException
    {
        File tempFile = File.createTempFile("masker", null, context.getCacheDir());
        saveFile(data, tempFile.getPath());
        FileInputStream inputStream = new FileInputStream(tempFile);
        tempFile.delete();
        return inputStream.getFD();
    }
}
