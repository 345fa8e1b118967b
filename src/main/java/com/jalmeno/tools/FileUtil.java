/*
 * Static file helpers for copying a file, writing a byte array to a path, writing only when an
 * existing file's length differs, and listing a folder's entries, optionally sorted by
 * modification time. Exceptions are caught and printed rather than thrown. Only CopyFile reports
 * failure, by returning false.
 */
package com.jalmeno.tools;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtil {
    public static boolean CopyFile(String oldPath, String newPath) {
        try {
            int byteRead = 0;
            File oldFile = new File(oldPath);
            // Only an existing, readable regular file is copied; otherwise false is returned
            // without touching newPath.
            if (oldFile.exists() && oldFile.isFile() && oldFile.canRead()) {
                // 文件存在时
                try (FileInputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1024 * 10];
                    while ( (byteRead = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteRead);
                    }
                    fs.flush();
                }
                return true;
            } else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    public static void SaveFile(byte[] bytes, String fileName) {
        try {
            File file = new File(fileName);
            // Replaces any existing file at fileName.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void SaveFileIfNotExist(byte[] file, String fileName) {
        try {
            File target = new File(fileName);
            if (target.exists()) {
                Log.d("TAG", "目标已存在，长度是: " + target.length());
                Log.d("TAG", "要写入的文件长度是: " + file.length);
                // Only the length is compared, so a file of the same size but different content is
                // kept as it is.
                if (target.length() == file.length) {
                    Log.d("TAG", "长度相等，不写了。");
                }
                else {
                    Log.d("TAG", "长度不相等，需要写文件");
                    SaveFile(file, fileName);
                }
            } else {
                Log.d("TAG", "目标文件不存在，字节写出文件。");
                SaveFile(file, fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    // 根据文件更改时间排序
    public static List<String> getFilesFromFolderAndOrderByModifyTime(File folder) {
        List<File> files = getFilesFromFolder(folder);

        if (files.size() > 0) {
            // Sorts ascending, oldest first; files with equal times keep their listing order,
            // because Collections.sort is stable.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    if (lhs.lastModified() < rhs.lastModified()) {
                        return -1;
                    } else if (lhs.lastModified() == rhs.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
        // Returns absolute paths; an empty or unlistable folder gives an empty list.
        List<String> fileNames = new ArrayList<>();
        for (File file : files) {
            fileNames.add(file.getAbsolutePath());
        }
        return fileNames;
    }

    public static List<File> getFilesFromFolder(File fileFolder) {
        List<File> list = new ArrayList<>();
        // listFiles returns null when the path is not a directory or cannot be read, which becomes
        // an empty list; subfolders are listed as entries but not recursed into.
        File[] files = fileFolder.listFiles();
        if (files != null)
            list.addAll(Arrays.asList(files));
        return list;
    }
}
