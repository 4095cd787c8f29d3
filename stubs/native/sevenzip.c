/*
 * Working replacement for the native 7-Zip library behind com.torbera.SevenZip.SevenZip
 * (built as lib7za.so): nativeExecute(String[] argv) runs Debian's p7zip-full "7za" program
 * with those arguments (argv[0] is "7za") and returns its exit code (127 when it cannot be
 * started, -1 when it does not exit normally). Its output goes to stderr, so stdout stays clean.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL
Java_com_torbera_SevenZip_SevenZip_nativeExecute(JNIEnv *env, jobject self, jobjectArray args)
{
    jsize argc = (*env)->GetArrayLength(env, args);
    char **argv = calloc((size_t) argc + 1, sizeof(char *));
    jint result = -1;
    jsize i;
    pid_t pid;
    int status;

    if (argv == NULL)
        return -1;
    for (i = 0; i < argc; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
        (*env)->DeleteLocalRef(env, arg);
    }
    if (argc > 0) {
        pid = fork();
        if (pid == 0) {
            dup2(STDERR_FILENO, STDOUT_FILENO);
            execvp(argv[0], argv);
            _exit(127);
        }
        if (pid > 0 && waitpid(pid, &status, 0) == pid && WIFEXITED(status))
            result = WEXITSTATUS(status);
    }
    for (i = 0; i < argc; i++)
        free(argv[i]);
    free(argv);
    return result;
}
