/*
 * Keeps a map of named OffsetInfo records persisted as JSON in a lock file under the EagleEye log
 * directory. Only the process holding the file lock reads or writes the file. init runs load once;
 * load tries a non-blocking lock and, on success, keeps the channel in fc and replaces the map
 * with the file's parsed contents. sync then writes the whole map back over the file. A process
 * without the lock leaves fc null, so its sync calls write nothing.
 */
package com.taobao.eagleeye;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConsumerOffsetController {
    public static final String CONSUMER_OFFSET_FILE = EagleEye.EAGLEEYE_LOG_DIR + "eagleeye-consumer-offset.lock";
    
    /**
     * Replaced as a whole by load when the file has content; otherwise it starts empty.
     */
    private static Map<String,OffsetInfo> OFFSET_MAP = new ConcurrentHashMap<String,OffsetInfo>();
    private static AtomicBoolean INITED = new AtomicBoolean(false);
    private static FileChannel fc = null;
    
    /**
     * Synchronized together with the flag so repeated init calls load at most once; calling load
     * directly bypasses this guard.
     */
    public synchronized static void init() {
        if(!INITED.get()){
            load();
            INITED.set(true);
        }
    }
    
    /**
     * Does nothing unless load obtained the file lock. Offsets are written from position 0 as
     * JSON and the file is cut after them; write errors are only self-logged.
     */
    public static void sync() {
        try {
            if(fc!=null){
                byte[] offsetData = JSON.toJSONBytes(OFFSET_MAP);
                fc.write(ByteBuffer.wrap(offsetData), 0);
                fc.truncate(offsetData.length);
            }
        }catch (Throwable e){
            EagleEye.selfLog("[ERROR] Write " + OFFSET_MAP + " to " + CONSUMER_OFFSET_FILE + "error!", e);
        }
    }
    
    public static void load(){
        try {
            RandomAccessFile r = new RandomAccessFile(
                CONSUMER_OFFSET_FILE,"rw");
            // tryLock returns null at once instead of waiting when another process holds the lock;
            // on success the file stays open so the lock stays held.
            FileLock lock = r.getChannel().tryLock();
            if(lock != null){
                fc = r.getChannel();
                long size = fc.size();
                // The whole file is read into one buffer sized from the channel, so its size must
                // fit in an int.
                ByteBuffer byteBuffer = ByteBuffer.allocate((int)size);
                fc.read(byteBuffer);
                byte [] offsetBytes = byteBuffer.array();
                if(offsetBytes.length > 0){
                    Map<String,Object> tempMap = (Map<String,Object>)JSON.parse(byteBuffer.array());
                    Map<String,OffsetInfo> offsets = new ConcurrentHashMap<String,OffsetInfo>();
                    for (Map.Entry<String,Object> entry : tempMap.entrySet()) {
                        // Each value is turned back into JSON and parsed as OffsetInfo, turning
                        // the generic parsed maps into typed records.
                        offsets.put(entry.getKey(), JSON.parseObject(JSON.toJSONString(entry.getValue()), OffsetInfo.class));
                    }
                    OFFSET_MAP = offsets;
                }
                EagleEye.selfLog("Load file offset : " + new String(offsetBytes));
            }else{
                EagleEye.selfLog("[INFO] fail to get offset file lock..");
                r.close();
            }
        } catch (IOException e) {
            EagleEye.selfLog("Load offset file error!",e);
        }
    }


}
