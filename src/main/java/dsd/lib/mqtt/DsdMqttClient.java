/*
 * Java side of a native MQTT client, kept as one shared instance. Its native methods connect,
 * subscribe and publish, and the native code calls callback, which decodes each payload as UTF-8
 * and passes it to the registered DsdMqttInterface. The native library loads when the class
 * initializes, before any native method can run. The String publish overload encodes its text
 * first and then calls the byte-array publish.
 */
package dsd.lib.mqtt;

import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class DsdMqttClient implements Serializable {
    private DsdMqttInterface dsdMqttInterface = null;

    static {
        System.loadLibrary("dsd_lib_mqtt");
    }

    private DsdMqttClient() {
    }

    public void setMqttCallBack(DsdMqttInterface dsdMqttInterface) {
        this.dsdMqttInterface = dsdMqttInterface;
    }

    private static class SingletonHolder {
        /**
         * The holder class defers creating the instance until getInstance first runs, and class
         * initialization makes that creation thread-safe.
         */
        static final DsdMqttClient INSTANCE = new DsdMqttClient();
    }

    public static DsdMqttClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // 反序列化时返回单例
    private Object readResolve() {
        // Stops deserialization from creating a second instance.
        return getInstance();
    }

    public void callback(int event, String topicName, byte[] _content,
                         int _contentLen) {
        //接收消息的回调
        String content = null;
        // With no listener set, the message is dropped without being decoded.
        if (dsdMqttInterface != null) {
            try {
                content = new String(_content, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                Log.e("DsdImClientJNI", "content to UTF-8 failed");
                return;
            }
            // The length passed on is the native byte count, not the decoded string length; the
            // two differ for multibyte characters.
            dsdMqttInterface.mqttCallBack(event, topicName, content, _contentLen);
        }
    }

    public int dsdMqttPublish(String topicName, String _content,
                              int _contentLen, int qos, boolean retained) {
        byte[] content = null;
        int contentLen = 0;

        // A zero length skips encoding and sends null with length 0. Otherwise the given length is
        // replaced by the encoded byte count, so "é" with length 1 is sent as 2 bytes.
        if (_contentLen != 0) {
            try {
                content = _content.getBytes("UTF-8");
                contentLen = content.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("DsdMqttClient", "_content can not to utf-8");
                return -1;
            }
        }
        return dsdMqttPublish(topicName, content, contentLen, qos, retained);
    }

    /**
     * @param hostName：主机名称
     * @param port：端口号
     * @param clientId：客户端Id
     * @param username：用户名
     * @param password：密码
     * @param will_topic：遗嘱主题
     * @param will_message：遗嘱消息
     * @param dsdMqttClient：dsd mqtt接口
     */
    public native int dsdMqttConnect(String hostName, String port,
                                     String clientId, String username, String password,
                                     String will_topic, String will_message, DsdMqttClient dsdMqttClient);

    public native int dsdMqttDisconnect();

    public native int dsdMqttGetSubList();

    public native int dsdMqttSubscribe(String topicName, int qos);

    public native int dsdMqttUnsubscribe(String topicName);

    // 先转换 _content 为 byte[], 后调用该方法
    public native int dsdMqttPublish(String topicName, byte[] _content,
                                     int _contentLen, int qos, boolean retained);

}
