/*
 * Resolves and creates the app's folders on external storage, sorts file lists, copies files and
 * appends or reads text in the app's internal storage. The save folders sit under getAppRootPath,
 * and getDownloadPath and getSavePath build on it, so each call creates any missing folder on the
 * way. copyFile is the file copy used when saving downloaded images. savedata, loaddata and
 * isFileExist all work on files in the app's internal files directory, with savedata writing
 * through appendToFile.
 */
package com.zaldetra.laowang.ui.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileUtil {
    /**
     * Folder names under the external storage root; the leading and trailing slashes are joined
     * straight onto the root path.
     */
    static String ROOT_PATH = "/老王/";
    static String DOWNLOAD_PNG_PATH = "/保存的暴漫/";
    static String DOWNLOAD_GIF_PATH = "/保存的GIF/";

    /**
     * True only in the fully mounted state; a read-only mount counts as no card.
     */
    public static boolean haveSdCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    // 获取SD卡的根目录
    public static String getSdCardAbsolutePath() {
        File sdcardDir = Environment.getExternalStorageDirectory();
        return sdcardDir.getAbsolutePath();
    }

    // 获取缓冲区的根目录
    public static String getCachePath(Context context) {
        return context.getExternalCacheDir().getAbsolutePath();
    }

    public static String getAppRootPath() {
        StringBuffer rootPath = new StringBuffer(getSdCardAbsolutePath());
        rootPath.append(ROOT_PATH);
        File file=new File(rootPath.toString());
        // 不存在指定文件夹就创建一个
        if (!file.exists()) {
            // The result of mkdirs is not checked, so the returned path may name a folder that
            // could not be created.
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getDownloadPath(boolean gif) {
        StringBuffer downloadPath;
        if (gif) {
            downloadPath = new StringBuffer(getAppRootPath());
            downloadPath.append(DOWNLOAD_GIF_PATH);
        } else {
            downloadPath = new StringBuffer(getAppRootPath());
            downloadPath.append(DOWNLOAD_PNG_PATH);
        }
        File file=new File(downloadPath.toString());
        // 不存在就创建一个
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * type 1 gives the GIF folder, 0 the picture folder.
     */
    public static String getSavePath(int type) {
        // Any value other than 1, such as 0 or 2, gives the picture folder.
        return getDownloadPath(type == 1);
    }

    // 按名称排序，isDown为true时降序
    public static List<File> orderByName(List<File> files, boolean isDown) {
        return order(files, isDown, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareTo(f2.getName());
            }
        });
    }

    // 按大小排序
    public static List<File> orderByLength(List<File> files, boolean isDown) {
        return order(files, isDown, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f1.length()).compareTo(f2.length());
            }
        });
    }

    // 按修改日期排序
    public static List<File> orderByDate(List<File> files, boolean isDown) {
        return order(files, isDown, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });
    }

    // 返回排序后的新列表
    private static List<File> order(List<File> files, boolean isDown, Comparator<File> comparator) {
        // Sorting a copy leaves the caller's list unchanged; Collections.sort is stable, so equal
        // keys keep their input order.
        List<File> ordered = new ArrayList<>(files);
        // Descending order reverses the comparator; sizes 10, 30, 20 come back as 10, 20, 30, or
        // as 30, 20, 10 when isDown is true.
        Collections.sort(ordered, isDown ? Collections.reverseOrder(comparator) : comparator);
        return ordered;
    }

    // 获取当前日期
    public static String getStringDate() {
        Date date = new Date();
        // Zero-padded fields from year down to second, joined by underscores, so names built from
        // this sort by text in time order; the default time zone applies.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        return dateFormat.format(date);
    }

    // 复制文件，复制成功时返回true
    public static boolean copyFile(File source, File dest) {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(source);
            // Opening the destination empties any existing file; a missing source throws
            // FileNotFoundException, which the IOException handler turns into false.
            fos = new FileOutputStream(dest);
            inputChannel = fis.getChannel();
            outputChannel = fos.getChannel();
            // The whole source is handed to the output channel in one call, from offset 0 through
            // its current size.
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // 保存数据到内部存储文件夹中，返回是否写入成功
    public static boolean savedata(String info, String filename, Context context) {
        // 没有信息，就不保存
        if (info == null || info.trim().equals("")) {
            return false;
        }

        // 获取文件根目录
        File targetDir = context.getFilesDir();

        // The name is joined with a slash under the internal files directory, so a name holding
        // slashes points into subfolders.
        String filePath = targetDir.toString()
                + "/"
                + filename;
        // Text is appended, so repeated saves with the same name add to the file instead of
        // replacing it.
        return appendToFile(filePath, info);
    }

    // 写文件内容函数，返回是否写入成功
    public static boolean appendToFile(String filename, String info) {
        BufferedWriter bw = null;
        try {

            // 1.通过FileOutputStream创建文件，第二个参数指定以“追加”方式打开文件
            FileOutputStream fos = new FileOutputStream(filename, true);
            // 2.创建BufferedWriter对象
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            // 3.写入文件
            bw.write(info);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // 4.关闭输入输出流
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A return inside finally makes a failed close report false even when the write
                // itself went through.
                return false;
            }
        }
        return true;
    }

    // 读取文件数据
    public static String loaddata(String file, Context context) {
        // 先判断需要读取的文件是否存在
        if (!isFileExist(file, context)) {
            // A missing file gives null before anything is read.
            return null;
        }

        // 1.buffer缓冲区，用来将读到的内容“暂时存放”起来
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        FileInputStream iStream = null;

        try {
            // 2.获得用于读取数据的字节输入流
            iStream = context.openFileInput(file);
            // Read in 10 KB chunks, with only the bytes actually read copied into the buffer.
            byte[] bArray = new byte[10240];
            int len = 0;
            // 开始读取数据，并将读到的内容存入buffer中
            while ((len = iStream.read(bArray)) != -1) {
                buffer.write(bArray, 0, len);
            }
            // 关闭数据流
            buffer.close();
            iStream.close();
        } catch (FileNotFoundException e) {
            // If the file disappears after the existence check, nothing was read and the empty
            // buffer is returned as text below.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // 读取中途出错，关闭数据流，不返回不完整的内容
            try {
                if (iStream != null) {
                    iStream.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return null;
        }
        // 将buffer中的内容转成字符串
        return buffer.toString();
    }

    // 检测指定的文件是否存在
    public static boolean isFileExist(String fileName, Context context) {
        // getFileStreamPath resolves the name inside the internal files directory and throws
        // IllegalArgumentException for a name that contains a path separator.
        File file = context.getFileStreamPath(fileName);
        return file.exists();
    }
}
