/*
 * Stand-in for the camera maker's firmware-upgrade library and for the camera, which can't be had, built for
 * this machine so that MainActivity's native methods run. It flashes nothing: it tells on stderr what it would do.
 */
#include <jni.h>
#include <glob.h>
#include <stdio.h>

static const char *fw_dir;  /* folder of the .rfw image, chosen by setFwPathType */

JNIEXPORT jint JNICALL
Java_com_example_fw_1upgrade_MainActivity_setFwPathType(JNIEnv *env, jobject thiz, jint type)
{
    if (type != 1 && type != 2)
        return -1;
    fw_dir = type == 1 ? "/mnt/sdcard/" : "/storage/emulated/0/fw/";
    return 0;
}

/* Tells what the library would do with the device; -1 if its arguments don't name one */
static int tell(JNIEnv *env, const char *what, jint vid, jint pid, jint fd, jint busNum, jint devNum, jstring usbfsName)
{
    const char *usbfs;

    if (fd < 0 || usbfsName == NULL)
        return -1;
    usbfs = (*env)->GetStringUTFChars(env, usbfsName, NULL);
    fprintf(stderr, "fw_upgrade stub: %s %04x:%04x at %s/%03d/%03d\n", what, vid, pid, usbfs, busNum, devNum);
    (*env)->ReleaseStringUTFChars(env, usbfsName, usbfs);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_example_fw_1upgrade_MainActivity_fwUpgrade(JNIEnv *env, jobject thiz, jint vid, jint pid,
        jint fd, jint busNum, jint devNum, jstring usbfsName)
{
    char pattern[256], what[512], buf[4096];
    long bytes = 0;
    size_t n;
    glob_t images;
    FILE *image = NULL;

    if (fw_dir == NULL)
        return -1;
    snprintf(pattern, sizeof pattern, "%s*.rfw", fw_dir);
    if (glob(pattern, 0, NULL, &images) == 0)
        image = fopen(images.gl_pathv[0], "rb");
    if (image != NULL) {
        while ((n = fread(buf, 1, sizeof buf, image)) > 0)
            bytes += n;
        fclose(image);
        snprintf(what, sizeof what, "would flash %ld bytes of %s to", bytes, images.gl_pathv[0]);
    }
    globfree(&images);
    return bytes > 0 ? tell(env, what, vid, pid, fd, busNum, devNum, usbfsName) : -1;
}

JNIEXPORT jint JNICALL
Java_com_example_fw_1upgrade_MainActivity_changeDeviceInfo(JNIEnv *env, jobject thiz, jint vid, jint pid,
        jint fd, jint busNum, jint devNum, jstring usbfsName)
{
    return tell(env, "would change the device info of", vid, pid, fd, busNum, devNum, usbfsName);
}
