/*
 * Stand-in for libjhdf, the JNI part of hdf-java 2.6.1 (ncsa.hdf.hdflib.HDFLibrary and
 * HDFNativeData), which no registry serves. It implements only the natives this project calls
 * (sama.hdf, and HDFLibrary's own static initialiser), each handing on to the HDF4 C library
 * (Debian libhdf4-dev: libdf, libmfhdf). Built by stubs/native/build.sh into target/native/libjhdf.so.
 *
 * Conventions follow the Java declarations: natives returning boolean give false when HDF4 returns
 * FAIL; natives returning an id, ref or count give HDF4's value as is (FAIL is -1); void natives
 * throw ncsa.hdf.hdflib.HDFLibraryException (with the HDF error code) when HDF4 returns FAIL.
 * A null String or array argument throws NullPointerException, except the optional stride arrays.
 */
#include <jni.h>
#include <string.h>
#include "mfhdf.h"

#define JFN(name) JNICALL Java_ncsa_hdf_hdflib_HDFLibrary_##name

/* ---- helpers ---- */

static void throwClass(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static void throwHdf(JNIEnv *env)
{
    jclass c = (*env)->FindClass(env, "ncsa/hdf/hdflib/HDFLibraryException");
    jmethodID init;
    jobject ex;
    if (c == NULL)
        return;
    init = (*env)->GetMethodID(env, c, "<init>", "(I)V");
    if (init == NULL)
        return;
    ex = (*env)->NewObject(env, c, init, (jint)HEvalue(1));
    if (ex != NULL)
        (*env)->Throw(env, (jthrowable)ex);
}

/* UTF-8 chars of a String, or NULL with NullPointerException pending. */
static const char *str(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        throwClass(env, "java/lang/NullPointerException", "null string argument");
        return NULL;
    }
    return (*env)->GetStringUTFChars(env, s, NULL);
}

static void unstr(JNIEnv *env, jstring s, const char *c)
{
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Copies up to max ints of an int[] into int32 (NULL array gives 0 with NPE pending when required). */
static int ints(JNIEnv *env, jintArray a, int32 *out, int max, int required)
{
    jsize n;
    if (a == NULL) {
        if (required)
            throwClass(env, "java/lang/NullPointerException", "null array argument");
        return -1;
    }
    n = (*env)->GetArrayLength(env, a);
    if (n > max)
        n = max;
    {
        jint tmp[H4_MAX_VAR_DIMS];
        int i;
        (*env)->GetIntArrayRegion(env, a, 0, n, tmp);
        for (i = 0; i < n; i++)
            out[i] = (int32)tmp[i];
    }
    return (int)n;
}

/* fn(id, chars of s) for the natives that pass an id and a String on; FAIL, with
   NullPointerException pending, for a null String. */
static int32 withStr(JNIEnv *env, jint id, jstring s, int32 (*fn)(int32, const char *))
{
    const char *c = str(env, s);
    int32 r;
    if (c == NULL)
        return FAIL;
    r = fn((int32)id, c);
    unstr(env, s, c);
    return r;
}

/* Vattach / VSattach: the id of the group or vdata ref of file fid, opened in the access mode. */
static jint attach(JNIEnv *env, jint fid, jint ref, jstring access,
                   int32 (*fn)(int32, int32, const char *))
{
    const char *a = str(env, access);
    int32 id;
    if (a == NULL)
        return FAIL;
    id = fn((int32)fid, (int32)ref, a);
    unstr(env, access, a);
    return (jint)id;
}

static jbyte *bytes(JNIEnv *env, jbyteArray a)
{
    if (a == NULL) {
        throwClass(env, "java/lang/NullPointerException", "null data argument");
        return NULL;
    }
    return (*env)->GetByteArrayElements(env, a, NULL);
}

static void unbytes(JNIEnv *env, jbyteArray a, jbyte *b)
{
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
}

/* ---- H / HE ---- */

JNIEXPORT jint JFN(Hopen)(JNIEnv *env, jclass cls, jstring path, jint access)
{
    const char *p = str(env, path);
    int32 id;
    if (p == NULL)
        return FAIL;
    id = Hopen(p, (intn)access, 0);
    unstr(env, path, p);
    return (jint)id;
}

JNIEXPORT jboolean JFN(Hclose)(JNIEnv *env, jclass cls, jint id)
{
    return Hclose((int32)id) == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jint JFN(HDdont_1atexit)(JNIEnv *env, jclass cls)
{
    return (jint)HDdont_atexit();
}

JNIEXPORT jboolean JFN(Hgetlibversion)(JNIEnv *env, jclass cls, jintArray vers, jobjectArray s)
{
    uint32 v[3];
    jint jv[3];
    char text[81];  /* LIBVSTR_LEN (80, hfile.h) + 1 */
    jstring js;

    if (vers == NULL || s == NULL) {
        throwClass(env, "java/lang/NullPointerException", "null array argument");
        return JNI_FALSE;
    }
    memset(text, 0, sizeof(text));
    if (Hgetlibversion(&v[0], &v[1], &v[2], text) == FAIL)
        return JNI_FALSE;
    jv[0] = (jint)v[0]; jv[1] = (jint)v[1]; jv[2] = (jint)v[2];
    (*env)->SetIntArrayRegion(env, vers, 0, 3, jv);
    if ((*env)->ExceptionCheck(env))
        return JNI_FALSE;
    js = (*env)->NewStringUTF(env, text);
    if (js == NULL)
        return JNI_FALSE;
    (*env)->SetObjectArrayElement(env, s, 0, js);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jshort JFN(HEvalue)(JNIEnv *env, jclass cls, jint level)
{
    return (jshort)HEvalue((int32)level);
}

JNIEXPORT jstring JFN(HEstring)(JNIEnv *env, jclass cls, jint code)
{
    const char *t = HEstring((hdf_err_code_t)code);
    return (*env)->NewStringUTF(env, t == NULL ? "" : t);
}

/* ---- SD ---- */

JNIEXPORT jint JFN(SDstart)(JNIEnv *env, jclass cls, jstring path, jint access)
{
    const char *p = str(env, path);
    int32 id;
    if (p == NULL)
        return FAIL;
    id = SDstart(p, (int32)access);
    unstr(env, path, p);
    return (jint)id;
}

JNIEXPORT jboolean JFN(SDend)(JNIEnv *env, jclass cls, jint id)
{
    return SDend((int32)id) == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JFN(SDendaccess)(JNIEnv *env, jclass cls, jint id)
{
    return SDendaccess((int32)id) == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jint JFN(SDidtoref)(JNIEnv *env, jclass cls, jint id)
{
    return (jint)SDidtoref((int32)id);
}

JNIEXPORT jint JFN(SDcreate)(JNIEnv *env, jclass cls, jint sd, jstring name, jint nt, jint rank,
                             jintArray dims)
{
    int32 d[H4_MAX_VAR_DIMS];
    const char *n;
    int32 id;
    int i, nd = ints(env, dims, d, H4_MAX_VAR_DIMS, 1);
    if (nd < 0)
        return FAIL;
    /* Only the first dimension may be unlimited (0). libhdf4 4.2.15 fails such an SDcreate but
       leaves a half-made variable behind, and the next SDend then crashes; refuse it here. */
    for (i = 1; i < rank && i < nd; i++) {
        if (d[i] == SD_UNLIMITED) {
            HEpush(DFE_ARGS, "SDcreate", __FILE__, __LINE__);
            return FAIL;
        }
    }
    if ((n = str(env, name)) == NULL)
        return FAIL;
    id = SDcreate((int32)sd, n, (int32)nt, (int32)rank, d);
    unstr(env, name, n);
    return (jint)id;
}

JNIEXPORT jboolean JFN(SDsetattr)(JNIEnv *env, jclass cls, jint id, jstring name, jint nt, jint count,
                                  jbyteArray values)
{
    const char *n;
    jbyte *b;
    intn r;
    if ((n = str(env, name)) == NULL)
        return JNI_FALSE;
    if ((b = bytes(env, values)) == NULL) {
        unstr(env, name, n);
        return JNI_FALSE;
    }
    r = SDsetattr((int32)id, n, (int32)nt, (int32)count, b);
    unbytes(env, values, b);
    unstr(env, name, n);
    return r == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JFN(SDsetfillmode)(JNIEnv *env, jclass cls, jint id, jint mode)
{
    return SDsetfillmode((int32)id, (intn)mode) == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JFN(SDwritedata)(JNIEnv *env, jclass cls, jint id, jintArray start,
                                    jintArray stride, jintArray edge, jbyteArray data)
{
    int32 st[H4_MAX_VAR_DIMS], sr[H4_MAX_VAR_DIMS], ed[H4_MAX_VAR_DIMS];
    int hasStride;
    jbyte *b;
    intn r;
    if (ints(env, start, st, H4_MAX_VAR_DIMS, 1) < 0 || ints(env, edge, ed, H4_MAX_VAR_DIMS, 1) < 0)
        return JNI_FALSE;
    hasStride = ints(env, stride, sr, H4_MAX_VAR_DIMS, 0) >= 0;
    if ((b = bytes(env, data)) == NULL)
        return JNI_FALSE;
    r = SDwritedata((int32)id, st, hasStride ? sr : NULL, ed, b);
    unbytes(env, data, b);
    return r == FAIL ? JNI_FALSE : JNI_TRUE;
}

/* ---- GR ---- */

JNIEXPORT jint JFN(GRstart)(JNIEnv *env, jclass cls, jint fid)
{
    return (jint)GRstart((int32)fid);
}

JNIEXPORT jboolean JFN(GRend)(JNIEnv *env, jclass cls, jint gr)
{
    return GRend((int32)gr) == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JFN(GRendaccess)(JNIEnv *env, jclass cls, jint ri)
{
    return GRendaccess((int32)ri) == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jshort JFN(GRidtoref)(JNIEnv *env, jclass cls, jint ri)
{
    return (jshort)GRidtoref((int32)ri);
}

JNIEXPORT jint JFN(GRgetlutid)(JNIEnv *env, jclass cls, jint ri, jint index)
{
    return (jint)GRgetlutid((int32)ri, (int32)index);
}

JNIEXPORT jint JFN(GRcreate)(JNIEnv *env, jclass cls, jint gr, jstring name, jint ncomp, jint nt,
                             jint il, jintArray dimsizes)
{
    int32 d[2];
    const char *n;
    int32 id;
    if (ints(env, dimsizes, d, 2, 1) < 0)
        return FAIL;
    if ((n = str(env, name)) == NULL)
        return FAIL;
    id = GRcreate((int32)gr, n, (int32)ncomp, (int32)nt, (int32)il, d);
    unstr(env, name, n);
    return (jint)id;
}

JNIEXPORT jboolean JFN(GRwriteimage)(JNIEnv *env, jclass cls, jint ri, jintArray start,
                                     jintArray stride, jintArray edge, jbyteArray data)
{
    int32 st[2], sr[2], ed[2];
    int hasStride;
    jbyte *b;
    intn r;
    if (ints(env, start, st, 2, 1) < 0 || ints(env, edge, ed, 2, 1) < 0)
        return JNI_FALSE;
    hasStride = ints(env, stride, sr, 2, 0) >= 0;
    if ((b = bytes(env, data)) == NULL)
        return JNI_FALSE;
    r = GRwriteimage((int32)ri, st, hasStride ? sr : NULL, ed, b);
    unbytes(env, data, b);
    return r == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JFN(GRwritelut)(JNIEnv *env, jclass cls, jint pal, jint ncomp, jint nt, jint il,
                                   jint nentries, jbyteArray data)
{
    jbyte *b;
    intn r;
    if ((b = bytes(env, data)) == NULL)
        return JNI_FALSE;
    r = GRwritelut((int32)pal, (int32)ncomp, (int32)nt, (int32)il, (int32)nentries, b);
    unbytes(env, data, b);
    return r == FAIL ? JNI_FALSE : JNI_TRUE;
}

/* ---- DFR8 / DF24 ---- */

JNIEXPORT jboolean JFN(DFR8addimage)(JNIEnv *env, jclass cls, jstring file, jbyteArray image,
                                     jint w, jint h, jshort compress)
{
    const char *f;
    jbyte *b;
    intn r;
    if ((f = str(env, file)) == NULL)
        return JNI_FALSE;
    if ((b = bytes(env, image)) == NULL) {
        unstr(env, file, f);
        return JNI_FALSE;
    }
    r = DFR8addimage(f, b, (int32)w, (int32)h, (uint16)compress);
    unbytes(env, image, b);
    unstr(env, file, f);
    return r == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JFN(DF24addimage)(JNIEnv *env, jclass cls, jstring file, jbyteArray image,
                                     jint w, jint h)
{
    const char *f;
    jbyte *b;
    intn r;
    if ((f = str(env, file)) == NULL)
        return JNI_FALSE;
    if ((b = bytes(env, image)) == NULL) {
        unstr(env, file, f);
        return JNI_FALSE;
    }
    r = DF24addimage(f, b, (int32)w, (int32)h);
    unbytes(env, image, b);
    unstr(env, file, f);
    return r == FAIL ? JNI_FALSE : JNI_TRUE;
}

/* ---- V (vgroups) ---- */

JNIEXPORT jboolean JFN(Vstart)(JNIEnv *env, jclass cls, jint fid)
{
    return Vstart((int32)fid) == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JFN(Vend)(JNIEnv *env, jclass cls, jint fid)
{
    if (Vend((int32)fid) == FAIL)
        throwHdf(env);
}

JNIEXPORT jint JFN(Vattach)(JNIEnv *env, jclass cls, jint fid, jint ref, jstring access)
{
    return attach(env, fid, ref, access, Vattach);
}

JNIEXPORT void JFN(Vdetach)(JNIEnv *env, jclass cls, jint id)
{
    if (Vdetach((int32)id) == FAIL)
        throwHdf(env);
}

JNIEXPORT jint JFN(Vinsert)(JNIEnv *env, jclass cls, jint vg, jint element)
{
    return (jint)Vinsert((int32)vg, (int32)element);
}

JNIEXPORT jboolean JFN(Vsetname)(JNIEnv *env, jclass cls, jint vg, jstring name)
{
    return withStr(env, vg, name, Vsetname) == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JFN(Vsetclass)(JNIEnv *env, jclass cls, jint vg, jstring name)
{
    return withStr(env, vg, name, Vsetclass) == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jint JFN(Vaddtagref)(JNIEnv *env, jclass cls, jint vg, jint tag, jint ref)
{
    return (jint)Vaddtagref((int32)vg, (int32)tag, (int32)ref);
}

JNIEXPORT jint JFN(VQueryref)(JNIEnv *env, jclass cls, jint vg)
{
    return (jint)VQueryref((int32)vg);
}

/* ---- VS (vdatas) ---- */

JNIEXPORT jint JFN(VSattach)(JNIEnv *env, jclass cls, jint fid, jint ref, jstring access)
{
    return attach(env, fid, ref, access, VSattach);
}

JNIEXPORT void JFN(VSdetach)(JNIEnv *env, jclass cls, jint id)
{
    if (VSdetach((int32)id) == FAIL)
        throwHdf(env);
}

JNIEXPORT jboolean JFN(VSfdefine)(JNIEnv *env, jclass cls, jint vs, jstring field, jint type,
                                  jint order)
{
    const char *f = str(env, field);
    intn r;
    if (f == NULL)
        return JNI_FALSE;
    r = VSfdefine((int32)vs, f, (int32)type, (int32)order);
    unstr(env, field, f);
    return r == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JFN(VSsetfields)(JNIEnv *env, jclass cls, jint vs, jstring fields)
{
    const char *f = str(env, fields);
    intn r;
    if (f == NULL)
        return JNI_FALSE;
    r = VSsetfields((int32)vs, f);
    unstr(env, fields, f);
    return r == FAIL ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JFN(VSsetname)(JNIEnv *env, jclass cls, jint vs, jstring name)
{
    if (withStr(env, vs, name, VSsetname) == FAIL && !(*env)->ExceptionCheck(env))
        throwHdf(env);
}

JNIEXPORT jint JFN(VSwrite)(JNIEnv *env, jclass cls, jint vs, jbyteArray data, jint nrecords,
                            jint interlace)
{
    jbyte *b = bytes(env, data);
    int32 r;
    if (b == NULL)
        return FAIL;
    r = VSwrite((int32)vs, (const uint8 *)b, (int32)nrecords, (int32)interlace);
    unbytes(env, data, b);
    return (jint)r;
}

/* ---- HDFNativeData ---- */

/* The four bytes of an int in the platform's byte order (Hdf.isLittleEndian tests this). */
JNIEXPORT jbyteArray JNICALL Java_ncsa_hdf_hdflib_HDFNativeData_intToByte__I(JNIEnv *env, jclass cls,
                                                                               jint value)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)sizeof(jint));
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, (jsize)sizeof(jint), (const jbyte *)&value);
    return a;
}
