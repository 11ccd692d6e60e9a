/*
 * Receives MQTT events and messages forwarded by the DsdMqttClient callback.
 */
package dsd.lib.mqtt;

public interface DsdMqttInterface {

	void mqttCallBack(int event, String topicName, String content,
			int contentLen);
}
