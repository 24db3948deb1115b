/*
 * Caches log entries for one log machine as files in the log directory and returns them in chunks
 * for upload. write serializes an entry to JSON. If appending it would push the machine's current
 * file past the cap, write first renames that file to a unique .cache name and trims old cache
 * files, and only then does the machine append the entry. traverse builds a fresh iterator. The
 * iterator renames non-empty live files of the machine's type into the cache set, then walks those
 * cache files plus any files the machine supplies.
 */
package com.dc.angry.inner.log.strategy;

import com.alibaba.fastjson.JSON;
import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.base.arch.tuple.Tuple3;
import com.dc.angry.inner.log.type.ILogMachine;
import com.dc.angry.utils.common.CachePathUtils;
import com.dc.angry.utils.common.FileIOUtils;
import com.dc.angry.utils.log.Agl;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

abstract class AbsLogStrategy<T extends IBackendLogService.AbsLogInfo> implements ILogMachineStrategy<T> {

    /**
     * Marks rolled-over files; a name already ending in it is never renamed again.
     */
    private static final String SUFFIX = ".cache";

    /**
     * Number of cache files of one type kept after a rollover.
     */
    private static final int MAX_FILE_COUNT = 5;

    /**
     * 2,097,152 bytes: the size cap for a live file, and also the number of bytes after which one
     * next() call stops reading.
     */
    private static final long MAX_READ_LENGTH = 2048 * 1024;

    ILogMachine<T> mLogMachine;

    AbsLogStrategy(ILogMachine<T> logMachine) {
        mLogMachine = logMachine;
    }

    @Override
    public Iterator<Tuple3<File, List<String>, Boolean>> traverse() {
        return new LogMachineIterator(mLogMachine.logType());
    }

    private String cacheFileName(String originName) {
        if (originName.endsWith(SUFFIX)) {
            return originName;
        }
        // A random UUID keeps repeated rollovers of one name apart, e.g. a.log becomes
        // a.log-<uuid>.cache.
        return String.format("%s-%s%s", originName, UUID.randomUUID().toString(), SUFFIX);
    }

    /**
     * 将log写到缓存文件
     */
    void write(T info) {
        String log = JSON.toJSONString(info);
        long logSize = log.getBytes().length; // 增加的字节数
        File logFile = new File(CachePathUtils.getLogDirPath(), mLogMachine.getFileName(System.currentTimeMillis()));
        File logDir = logFile.getParentFile();
        // Worked case: a 2,097,000-byte file plus a 200-byte entry gives 2,097,200, over the cap,
        // so the file is renamed before the entry is written; a missing file never rolls over.
        if (logFile.exists() && logFile.length() + logSize > MAX_READ_LENGTH) {
            logFile.renameTo(new File(logDir, cacheFileName(logFile.getName())));
            if(logDir.exists()) {
                cleanCacheFiles(logDir);
            }
        }
        mLogMachine.write(log);
    }

    /**
     * 清理log文件
     */
    private void cleanCacheFiles(File logDir) {
        File[] files = logDir.listFiles((dir, name) -> {
            return name.startsWith(mLogMachine.logType()) && name.endsWith(SUFFIX);
        });
        if (files.length > MAX_FILE_COUNT) {
            int cleanFileCount = files.length - MAX_FILE_COUNT;
            // 按修改时间升序保留最旧的 cleanFileCount 个文件，随后删除
            List<File> lastModifiedFiles = new ArrayList<>();
            for (File file : files) {
                int insertIndex = -1;
                if (lastModifiedFiles.size() == 0) {
                    lastModifiedFiles.add(file);
                } else {
                    // No break: the scan ends with insertIndex at the first position whose file is
                    // newer, so files with equal times go after existing entries.
                    for (int index = lastModifiedFiles.size() - 1;  index >= 0; index--) {
                        File sortedFile = lastModifiedFiles.get(index);
                        if (file.lastModified() < sortedFile.lastModified()) {
                            insertIndex = index;
                        }
                    }
                    if (insertIndex >= 0) {
                        lastModifiedFiles.add(insertIndex, file);
                        // Dropping the last entry discards the newest candidate, so the list never
                        // holds more than cleanFileCount files.
                        if (lastModifiedFiles.size() > cleanFileCount) {
                            lastModifiedFiles.remove(lastModifiedFiles.size() - 1);
                        }
                    } else if (lastModifiedFiles.size() < cleanFileCount) {
                        lastModifiedFiles.add(file);
                    }
                }
            }
            for (File file : lastModifiedFiles) {
                file.delete();
            }
        }
    }

    /**
     * Each next() yields (file, lines, finished); a file longer than the cap comes back over
     * several calls, resuming from a saved byte offset. The file set is fixed when the iterator is
     * built.
     */
    private class LogMachineIterator implements Iterator<Tuple3<File, List<String>, Boolean>> {
        private List<File> logFiles = new ArrayList<>();

        private int curFileIndex;

        /**
         * Byte offset to resume the current file at; -1 and 0 both mean its start.
         */
        private long lastAccessIndex = -1;

        /**
         * Lines, or whole crash files, handed out across all files in this iterator.
         */
        private int curUploadCount = 0;

        LogMachineIterator(String typePrefix) {
            File dir = new File(CachePathUtils.getLogDirPath());
            // Renaming first lets the listing below pick those files up as cache files; empty
            // files and failed renames are left out.
            moveFileToCache(dir, typePrefix);
            logFiles.addAll(Arrays.asList(dir.listFiles((dir1, name) -> name.startsWith(typePrefix) && name.endsWith(SUFFIX))));
            File[] files = mLogMachine.logFilesFromOtherPlace();
            if (files != null) {
                logFiles.addAll(Arrays.asList(files));
            }
        }

        @Override
        public boolean hasNext() {
            // Strict >: with a limit of 100, a count of 100 still continues and 101 stops; a chunk
            // can overshoot, since the check runs only before reading.
            if (curUploadCount > mLogMachine.limitUploadCount()) {
                return false;
            }
            return logFiles.size() > 0 && curFileIndex < logFiles.size();
        }

        private void moveFileToCache(File dir, String typePrefix) {
            File[] files = dir.listFiles((dirTemp, name) -> {
                return name.startsWith(typePrefix) && !name.endsWith(SUFFIX);
            });
            for(File file : files) {
                String cacheFileName = cacheFileName(file.getName());
                if (file.length() > 0) {
                    if (!file.renameTo(new File(file.getParent(), cacheFileName))) {
                        //忽略异常
                        Agl.d("log file rename failed: " + file.getName());
                    }
                }
            }
        }

        @Override
        public Tuple3<File, List<String>, Boolean> next() {
            if (!hasNext()) {
                // Returns null when exhausted instead of throwing.
                return null;
            }
            File logFile = logFiles.get(curFileIndex);
            boolean finish = true;
            List<String> logs = new ArrayList<>();
            // A crash file is read whole as one entry and is always finished.
            if (mLogMachine.isXCrashFile(logFile)) {
                logs.add(FileIOUtils.readFile2String(logFile));
                curUploadCount++;
            } else {
                RandomAccessFile reader = null;
                try {
                    reader = new RandomAccessFile(logFile, "r");
                    if (lastAccessIndex > 0) {
                        reader.seek(lastAccessIndex);
                    }
                    long readLength = 0;
                    String logLine;
                    while ((logLine = reader.readLine()) != null) {
                        // readLine() turns each byte into one char; the file is UTF-8.
                        logs.add(new String(logLine.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                        // Bytes read in this call from the resume point; resuming at 1,000,000
                        // with the pointer at 3,097,200 gives 2,097,200, which reaches the cap.
                        readLength = reader.getFilePointer() - (lastAccessIndex > 0 ? lastAccessIndex : 0);
                        curUploadCount++;
                        if (readLength >= MAX_READ_LENGTH) {
                            break;
                        }
                    }
                    // A non-null line means the loop stopped at the cap.
                    if (logLine != null) {
                        // The next call resumes after the last line read, and curFileIndex stays
                        // put. If the cap is hit on the final line, the following call returns an
                        // empty, finished chunk.
                        lastAccessIndex = reader.getFilePointer();
                        finish = false;
                    }
                } catch (Exception e) {
                    // An error leaves finish true, so the file is passed over with the lines
                    // already collected.
                    e.printStackTrace();
                } finally {
                    FileIOUtils.close(reader);
                }
            }
            if (finish) {
                curFileIndex++;
                lastAccessIndex = -1;
            }
            return new Tuple3<>(logFile, logs, finish);
        }
    }
}
