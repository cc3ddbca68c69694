/*
 * Stand-in for the game engine's native library, libsamp.so, which this project does not have.
 * It takes the app's native calls and prints each one as "[engine] <method> <arguments>", a command
 * as its UTF-8 text; it answers nothing (the game's server is not rebuilt). When SAMP_STUB_LOG is
 * set, each line is also appended to that file, so that tests can read what was sent.
 * Built by the Maven build (maven-antrun-plugin + gcc) into target/native/libsamp.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void print_line(const char *line) {
    const char *log = getenv("SAMP_STUB_LOG");
    printf("%s\n", line);
    fflush(stdout);
    if (log && *log) {
        FILE *f = fopen(log, "a");
        if (f) {
            fprintf(f, "%s\n", line);
            fclose(f);
        }
    }
}

/* Prints "[engine] <method> <prefix><bytes as text>". */
static void print_call(JNIEnv *env, const char *method, const char *prefix, jbyteArray text) {
    jsize len = text ? (*env)->GetArrayLength(env, text) : 0;
    size_t head = strlen(method) + strlen(prefix) + 16;
    char *line = malloc(head + (size_t) len + 1);
    if (!line) return;
    int n = snprintf(line, head, "[engine] %s %s", method, prefix);
    if (len > 0) (*env)->GetByteArrayRegion(env, text, 0, len, (jbyte *) (line + n));
    line[n + len] = '\0';
    print_line(line);
    free(line);
}

JNIEXPORT void JNICALL Java_com_norvatia_game_main_SAMP_sendCommandV(JNIEnv *env, jobject self, jbyteArray command) {
    print_call(env, "sendCommandV", "", command);
}

JNIEXPORT void JNICALL Java_com_norvatia_game_main_SAMP_sendDialogResponse(JNIEnv *env, jobject self,
        jint dialogId, jint button, jint listItem, jbyteArray input) {
    char prefix[64];
    snprintf(prefix, sizeof prefix, "%d %d %d ", (int) dialogId, (int) button, (int) listItem);
    print_call(env, "sendDialogResponse", prefix, input);
}

JNIEXPORT void JNICALL Java_com_norvatia_game_main_SAMP_setHudVisible(JNIEnv *env, jobject self, jboolean visible) {
    print_call(env, "setHudVisible", visible ? "true" : "false", NULL);
}

JNIEXPORT void JNICALL Java_com_norvatia_game_main_ui_MobileAuthMenu_sendCommand(JNIEnv *env, jobject self, jbyteArray command) {
    print_call(env, "sendCommand", "", command);
}

JNIEXPORT void JNICALL Java_com_norvatia_game_main_ui_RadialVehicles_sendCommandV(JNIEnv *env, jobject self, jbyteArray command) {
    print_call(env, "sendCommandV", "", command);
}
