/* Stand-in for the maker's native MQTT SDK libdsd_lib_mqtt.so, which can't be had: DsdMqttClient's natives over
 * libmosquitto. A null host is the SDK's server: DSD_MQTT_HOST, DSD_MQTT_PORT (default localhost:1883). */
#include <jni.h>
#include <mosquitto.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TOPICS 64
enum { FREE, SUBSCRIBING, SUBSCRIBED, UNSUBSCRIBING };

static JavaVM *jvm;
static jobject client;
static jmethodID callback;
static struct mosquitto *mosq;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int connack, broken;
static struct { int state, mid; char topic[256]; } topics[MAX_TOPICS];

static void fire(int event, const char *topic, const void *content, int len) {
	JNIEnv *env;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK) return;
	(*env)->PushLocalFrame(env, 4);
	jbyteArray bytes = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, bytes, 0, len, content);
	(*env)->CallVoidMethod(env, client, callback, event, topic ? (*env)->NewStringUTF(env, topic) : NULL, bytes, len);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env); /* prints and clears it */
	(*env)->PopLocalFrame(env, NULL);
}

static int settle(int mid, int from, int to, char *topic) {
	int found = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_TOPICS && !found; i++) {
		if ((found = topics[i].state == from && topics[i].mid == mid)) {
			topics[i].state = to;
			strcpy(topic, topics[i].topic);
		}
	}
	pthread_mutex_unlock(&lock);
	return found;
}

/* The entry of this topic, or with topic NULL a free one; -1 when there is none. */
static int find(const char *topic) {
	for (int i = 0; i < MAX_TOPICS; i++) {
		if (topic ? topics[i].state != FREE && !strcmp(topics[i].topic, topic) : topics[i].state == FREE) return i;
	}
	return -1;
}

static void on_connect(struct mosquitto *m, void *obj, int rc) {
	connack = rc;
	if (!rc && broken) {
		broken = 0;
		fire(0, NULL, NULL, 0);
	}
}

static void on_disconnect(struct mosquitto *m, void *obj, int rc) {
	broken = rc != 0;
	if (broken) fire(1, NULL, NULL, 0);
}

static void on_subscribe(struct mosquitto *m, void *obj, int mid, int count, const int *granted) {
	char topic[256];
	int refused = count < 1 || granted[0] == 0x80;
	if (settle(mid, SUBSCRIBING, refused ? FREE : SUBSCRIBED, topic)) fire(refused ? 3 : 2, topic, NULL, 0);
}

static void on_unsubscribe(struct mosquitto *m, void *obj, int mid) {
	char topic[256];
	if (settle(mid, UNSUBSCRIBING, FREE, topic)) fire(4, topic, NULL, 0);
}

static void on_publish(struct mosquitto *m, void *obj, int mid) {
	fire(6, NULL, NULL, 0);
}

static void on_message(struct mosquitto *m, void *obj, const struct mosquitto_message *msg) {
	fire(8, msg->topic, msg->payload, msg->payloadlen);
}

static void release(void) {
	if (!mosq) return;
	mosquitto_disconnect(mosq);
	mosquitto_loop_stop(mosq, 0);
	mosquitto_destroy(mosq);
	mosq = NULL;
	memset(topics, 0, sizeof topics);
}

/* A copy of the Java string for free(), or NULL. */
static char *utf(JNIEnv *env, jstring s) {
	const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	char *copy = chars ? strdup(chars) : NULL;
	if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

JNIEXPORT jint JNICALL Java_dsd_lib_mqtt_DsdMqttClient_dsdMqttConnect(JNIEnv *env, jobject self,
		jstring hostName, jstring port, jstring clientId, jstring username, jstring password,
		jstring willTopic, jstring willMessage, jobject dsdMqttClient) {
	release();
	(*env)->GetJavaVM(env, &jvm);
	if (client) (*env)->DeleteGlobalRef(env, client);
	client = (*env)->NewGlobalRef(env, dsdMqttClient);
	callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, client), "callback", "(ILjava/lang/String;[BI)V");
	mosquitto_lib_init();

	char *host = utf(env, hostName), *portText = utf(env, port), *id = utf(env, clientId);
	char *user = utf(env, username), *pass = utf(env, password), *will = utf(env, willTopic), *message = utf(env, willMessage);
	const char *server = host ? host : getenv("DSD_MQTT_HOST") ? getenv("DSD_MQTT_HOST") : "localhost";
	const char *serverPort = host ? portText : getenv("DSD_MQTT_PORT");
	mosq = mosquitto_new(id, 1, NULL);
	int rc = mosq ? MOSQ_ERR_SUCCESS : MOSQ_ERR_NOMEM;
	if (!rc && user) rc = mosquitto_username_pw_set(mosq, user, pass);
	if (!rc && will) rc = mosquitto_will_set(mosq, will, message ? strlen(message) : 0, message, 0, 0);
	if (!rc) {
		mosquitto_connect_callback_set(mosq, on_connect);
		mosquitto_disconnect_callback_set(mosq, on_disconnect);
		mosquitto_subscribe_callback_set(mosq, on_subscribe);
		mosquitto_unsubscribe_callback_set(mosq, on_unsubscribe);
		mosquitto_publish_callback_set(mosq, on_publish);
		mosquitto_message_callback_set(mosq, on_message);
		connack = -1;
		broken = 0;
		rc = mosquitto_connect(mosq, server, serverPort ? atoi(serverPort) : 1883, 60);
	}
	/* Synchronous: the broker's answer is awaited here, then the network thread takes over. */
	for (int i = 0; !rc && connack < 0 && i < 50; i++) rc = mosquitto_loop(mosq, 100, 1);
	if (!rc) rc = connack < 0 ? MOSQ_ERR_NO_CONN : connack;
	if (!rc) rc = mosquitto_loop_start(mosq);
	free(host); free(portText); free(id); free(user); free(pass); free(will); free(message);
	if (rc) release();
	return rc;
}

JNIEXPORT jint JNICALL Java_dsd_lib_mqtt_DsdMqttClient_dsdMqttDisconnect(JNIEnv *env, jobject self) {
	int rc = mosq ? MOSQ_ERR_SUCCESS : MOSQ_ERR_NO_CONN;
	release();
	return rc;
}

JNIEXPORT jint JNICALL Java_dsd_lib_mqtt_DsdMqttClient_dsdMqttGetSubList(JNIEnv *env, jobject self) {
	char list[MAX_TOPICS * 257] = "";
	if (!mosq) return MOSQ_ERR_NO_CONN;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAX_TOPICS; i++) {
		if (topics[i].state >= SUBSCRIBED) strcat(strcat(list, topics[i].topic), "\n");
	}
	pthread_mutex_unlock(&lock);
	fire(9, NULL, list, strlen(list));
	return 0;
}

JNIEXPORT jint JNICALL Java_dsd_lib_mqtt_DsdMqttClient_dsdMqttSubscribe(JNIEnv *env, jobject self,
		jstring topicName, jint qos) {
	char *topic = utf(env, topicName);
	pthread_mutex_lock(&lock);
	int slot = topic ? find(topic) : -1;
	if (topic && slot < 0) slot = find(NULL);
	int rc = !mosq || slot < 0 || strlen(topic) >= sizeof topics[0].topic ? MOSQ_ERR_INVAL
			: mosquitto_subscribe(mosq, &topics[slot].mid, topic, qos);
	if (!rc) {
		topics[slot].state = SUBSCRIBING;
		strcpy(topics[slot].topic, topic);
	}
	pthread_mutex_unlock(&lock);
	free(topic);
	return rc;
}

JNIEXPORT jint JNICALL Java_dsd_lib_mqtt_DsdMqttClient_dsdMqttUnsubscribe(JNIEnv *env, jobject self,
		jstring topicName) {
	char *topic = utf(env, topicName);
	pthread_mutex_lock(&lock);
	int slot = topic ? find(topic) : -1;
	int rc = !mosq || slot < 0 || topics[slot].state != SUBSCRIBED ? MOSQ_ERR_NOT_FOUND
			: mosquitto_unsubscribe(mosq, &topics[slot].mid, topic);
	if (!rc) topics[slot].state = UNSUBSCRIBING;
	pthread_mutex_unlock(&lock);
	free(topic);
	return rc;
}

JNIEXPORT jint JNICALL Java_dsd_lib_mqtt_DsdMqttClient_dsdMqttPublish(JNIEnv *env, jobject self,
		jstring topicName, jbyteArray content, jint contentLen, jint qos, jboolean retained) {
	char *topic = utf(env, topicName);
	jbyte *payload = content ? (*env)->GetByteArrayElements(env, content, NULL) : NULL;
	int rc = mosq ? mosquitto_publish(mosq, NULL, topic, payload ? contentLen : 0, payload, qos, retained)
			: MOSQ_ERR_NO_CONN;
	if (payload) (*env)->ReleaseByteArrayElements(env, content, payload, JNI_ABORT);
	free(topic);
	return rc;
}
