/*
 * Stand-in for the app's native library "tunman" (the maker's VPN engine and the turbo client's
 * frame codec, which cannot be had). Plain C over JNI, built by the Maven build with gcc into
 * target/native/libtunman.so; it does what the Java callers of each native method need:
 *
 * com.opera.max.vpn.NativeVPN
 *   runLoop          reads the control frames that VpnController writes to its pipe (NativeVPN's
 *                    encode* layouts) and the IP packets of the tun; each packet is charged to the
 *                    uid that owns its source socket (/proc/net/{tcp,udp}{,6}): packets of a uid on
 *                    the blocked list (frame 0) are dropped and reported through notifyBlocked, the
 *                    others are counted and reported through updateDataUsage. Packets are not
 *                    forwarded (there is no user-space TCP/IP stack here). Returns 0 when the write
 *                    end of the pipe is closed, non-zero on a malformed frame or an I/O error.
 *   enableAdBlock    keeps the switch.
 *   getPrivateData   1: a 32-byte AES key, 2: a 16-byte IV; a device secret drawn from
 *                    /dev/urandom once per process (the maker's key is not recreated).
 *   getDefaultIp     the address of the interface that holds the default route, "" if none.
 *   testTunManConnectivity  whether a tun manager daemon (a process named "tunman") runs.
 *   tryStartAutoRestartProcess / tryStartFeedbackProcess  start a shell watcher: the first asks
 *                    the system to start the app again once this process is gone, the second
 *                    opens the feedback page in the browser once the app's data folder is gone.
 *
 * com.opera.max.util.TurboClient.MiniSpdyParser: SPDY/3 framing (8-byte frame headers, control
 * frames SYN_STREAM 1, SYN_REPLY 2, RST_STREAM 3, PING 6, GOAWAY 7, HEADERS 8; data frames with
 * FLAG_FIN 1); name/value blocks are sent uncompressed. The turbo session's own control frames,
 * also version 3: HELLO 0x101 (client: two name/value blocks, the hello properties and the
 * extras), HOST 0x102 (server: 4-byte length and the endpoint it accepted), DC_CHANNELS 0x103
 * (client: count, then id and checksum per channel), DC_CHANNEL 0x104 (server: id, checksum,
 * body), CONNECTION_TYPE 0x105 (client: one int). All integers big-endian.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <spawn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

extern char **environ;

/* ---------------------------------------------------------------- growable byte buffer */

typedef struct {
    unsigned char *data;
    size_t len, cap;
} buf_t;

static int buf_reserve(buf_t *b, size_t more) {
    if (b->len + more <= b->cap) return 1;
    size_t cap = b->cap ? b->cap : 256;
    while (cap < b->len + more) cap *= 2;
    unsigned char *d = realloc(b->data, cap);
    if (!d) return 0;
    b->data = d;
    b->cap = cap;
    return 1;
}

static void buf_put(buf_t *b, const void *p, size_t n) {
    if (n && buf_reserve(b, n)) {
        memcpy(b->data + b->len, p, n);
        b->len += n;
    }
}

static void buf_u8(buf_t *b, unsigned v) {
    unsigned char c = (unsigned char) v;
    buf_put(b, &c, 1);
}

static void buf_be32(buf_t *b, uint32_t v) {
    unsigned char c[4] = {v >> 24, v >> 16, v >> 8, v};
    buf_put(b, c, 4);
}

static void buf_consume(buf_t *b, size_t n) {
    if (n >= b->len) {
        b->len = 0;
    } else {
        memmove(b->data, b->data + n, b->len - n);
        b->len -= n;
    }
}

static void buf_free(buf_t *b) {
    free(b->data);
    b->data = NULL;
    b->len = b->cap = 0;
}

static uint32_t be32(const unsigned char *p) {
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static uint32_t be24(const unsigned char *p) {
    return ((uint32_t) p[0] << 16) | ((uint32_t) p[1] << 8) | p[2];
}

static int32_t ne32(const unsigned char *p) {
    int32_t v;
    memcpy(&v, p, 4);
    return v;
}

/* ---------------------------------------------------------------- private data, ad block switch */

static unsigned char g_secret[32 + 16];
static int g_secret_ok;
static pthread_once_t g_secret_once = PTHREAD_ONCE_INIT;
static volatile int g_adblock;

static void make_secret(void) {
    int fd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    size_t got = 0;
    if (fd < 0) return;
    while (got < sizeof(g_secret)) {
        ssize_t n = read(fd, g_secret + got, sizeof(g_secret) - got);
        if (n <= 0) {
            if (n < 0 && errno == EINTR) continue;
            break;
        }
        got += (size_t) n;
    }
    close(fd);
    g_secret_ok = got == sizeof(g_secret);
}

JNIEXPORT jbyteArray JNICALL Java_com_opera_max_vpn_NativeVPN_getPrivateData(JNIEnv *env, jclass cls, jint which) {
    (void) cls;
    pthread_once(&g_secret_once, make_secret);
    if (!g_secret_ok || (which != 1 && which != 2)) return NULL;
    jsize size = which == 1 ? 32 : 16;
    jbyteArray out = (*env)->NewByteArray(env, size);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *) (g_secret + (which == 1 ? 0 : 32)));
    return out;
}

JNIEXPORT void JNICALL Java_com_opera_max_vpn_NativeVPN_enableAdBlock(JNIEnv *env, jclass cls, jint enable) {
    (void) env;
    (void) cls;
    g_adblock = enable;
}

/* ---------------------------------------------------------------- default address, tun manager */

static int default_iface(int v6, char *iface, size_t size) {
    FILE *f = fopen(v6 ? "/proc/net/ipv6_route" : "/proc/net/route", "r");
    char line[512];
    int found = 0;
    if (!f) return 0;
    while (!found && fgets(line, sizeof(line), f)) {
        char name[IF_NAMESIZE + 1];
        if (v6) {
            char dest[33];
            unsigned plen;
            if (sscanf(line, "%32s %x %*s %*s %*s %*s %*s %*s %*s %16s", dest, &plen, name) == 3
                    && plen == 0 && strspn(dest, "0") == 32 && strcmp(name, "lo") != 0) {
                found = 1;
            }
        } else {
            unsigned dest, flags;
            if (sscanf(line, "%16s %x %*x %x", name, &dest, &flags) == 3 && dest == 0 && (flags & 1)) {
                found = 1;
            }
        }
        if (found) {
            snprintf(iface, size, "%s", name);
        }
    }
    fclose(f);
    return found;
}

JNIEXPORT jstring JNICALL Java_com_opera_max_vpn_NativeVPN_getDefaultIp(JNIEnv *env, jclass cls, jboolean isV6) {
    (void) cls;
    char iface[IF_NAMESIZE + 1];
    char text[INET6_ADDRSTRLEN] = "";
    struct ifaddrs *list, *it;
    if (default_iface(isV6, iface, sizeof(iface)) && getifaddrs(&list) == 0) {
        for (it = list; it && !text[0]; it = it->ifa_next) {
            if (!it->ifa_addr || strcmp(it->ifa_name, iface) != 0) continue;
            if (!isV6 && it->ifa_addr->sa_family == AF_INET) {
                inet_ntop(AF_INET, &((struct sockaddr_in *) it->ifa_addr)->sin_addr, text, sizeof(text));
            } else if (isV6 && it->ifa_addr->sa_family == AF_INET6) {
                struct in6_addr *a = &((struct sockaddr_in6 *) it->ifa_addr)->sin6_addr;
                if (!IN6_IS_ADDR_LINKLOCAL(a)) inet_ntop(AF_INET6, a, text, sizeof(text));
            }
        }
        freeifaddrs(list);
    }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jboolean JNICALL Java_com_opera_max_vpn_NativeVPN_testTunManConnectivity(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    DIR *proc = opendir("/proc");
    struct dirent *e;
    int found = 0;
    if (!proc) return JNI_FALSE;
    while (!found && (e = readdir(proc)) != NULL) {
        char path[300], comm[32] = "";
        FILE *f;
        if (e->d_name[0] < '0' || e->d_name[0] > '9' || atoi(e->d_name) == getpid()) continue;
        snprintf(path, sizeof(path), "/proc/%s/comm", e->d_name);
        if ((f = fopen(path, "r")) != NULL) {
            if (fgets(comm, sizeof(comm), f)) comm[strcspn(comm, "\n")] = 0;
            fclose(f);
            found = strcmp(comm, "tunman") == 0;
        }
    }
    closedir(proc);
    return found ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- watcher processes */

static const char *shell(void) {
    return access("/system/bin/sh", X_OK) == 0 ? "/system/bin/sh" : "/bin/sh";
}

/* Starts "sh -c script sh arg..." detached from the caller; returns its pid or -1. */
static jint spawn_watcher(const char *script, const char *a1, const char *a2, const char *a3) {
    const char *argv[] = {shell(), "-c", script, "sh", a1, a2, a3, NULL};
    posix_spawnattr_t attr;
    pid_t pid;
    int rc;
    posix_spawnattr_init(&attr);
#ifdef POSIX_SPAWN_SETSID
    posix_spawnattr_setflags(&attr, POSIX_SPAWN_SETSID);
#endif
    rc = posix_spawn(&pid, argv[0], NULL, &attr, (char *const *) argv, environ);
    posix_spawnattr_destroy(&attr);
    return rc == 0 ? (jint) pid : -1;
}

static const char *utf(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void unutf(JNIEnv *env, jstring s, const char *c) {
    if (s && c) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_opera_max_vpn_NativeVPN_tryStartAutoRestartProcess(JNIEnv *env, jclass cls,
        jstring path, jstring directory, jboolean manual) {
    (void) cls;
    (void) path;
    char pid[16];
    const char *pkg = utf(env, directory);
    snprintf(pid, sizeof(pid), "%d", (int) getpid());
    /* $1 the app's pid, $2 its package, $3 "--user 0" on systems with users */
    spawn_watcher("while kill -0 \"$1\" 2>/dev/null; do sleep 5; done; "
                  "exec am startservice $3 -n \"$2/com.opera.max.BoostUIService\" >/dev/null 2>&1",
                  pid, pkg ? pkg : "", manual ? "--user 0" : "");
    unutf(env, directory, pkg);
}

JNIEXPORT jint JNICALL Java_com_opera_max_vpn_NativeVPN_tryStartFeedbackProcess(JNIEnv *env, jclass cls,
        jstring exePath, jstring leakPath, jstring state, jboolean listen, jlong leakSize, jstring hint) {
    (void) cls;
    (void) exePath;
    (void) listen;
    (void) leakSize;
    char dir[512];
    const char *pkg = utf(env, leakPath), *browser = utf(env, state), *url = utf(env, hint);
    jint pid;
    snprintf(dir, sizeof(dir), "/data/data/%s", pkg ? pkg : "");
    /* $1 the app's data folder, $2 the browser's package, $3 the page */
    pid = spawn_watcher("[ -d \"$1\" ] || exit 0; while [ -d \"$1\" ]; do sleep 5; done; "
                        "exec am start -a android.intent.action.VIEW -d \"$3\" ${2:+-p \"$2\"} >/dev/null 2>&1",
                        dir, browser ? browser : "", url ? url : "");
    unutf(env, leakPath, pkg);
    unutf(env, state, browser);
    unutf(env, hint, url);
    return pid;
}

/* ---------------------------------------------------------------- the VPN loop */

typedef struct {
    int *v;
    int n;
} ints_t;

static int ints_has(const ints_t *s, int x) {
    int i;
    for (i = 0; i < s->n; i++) if (s->v[i] == x) return 1;
    return 0;
}

static void ints_set(ints_t *s, const unsigned char *p, int n) {
    int i;
    free(s->v);
    s->v = n > 0 ? malloc(sizeof(int) * (size_t) n) : NULL;
    s->n = s->v ? n : 0;
    for (i = 0; i < s->n; i++) s->v[i] = ne32(p + 4 * i);
}

static void ints_add(ints_t *s, int x) {
    int *v;
    if (ints_has(s, x)) return;
    v = realloc(s->v, sizeof(int) * (size_t) (s->n + 1));
    if (!v) return;
    s->v = v;
    s->v[s->n++] = x;
}

typedef struct {
    int uid;
    long long tx, rx;
} usage_t;

typedef struct {
    JNIEnv *env;
    jclass cls;
    ints_t blocked;      /* 0: uids blocked on the current network */
    ints_t exempt;       /* 11: uids whose traffic is not compressed */
    ints_t filter;       /* 12: uids the VPN filter lets through, when on */
    int filter_on;
    int flags[17];       /* 1 direct, 3, 4 geo limit, 6 connected, 15 connection type, 16 protect */
    int quality[3];      /* 7 */
    usage_t *usage;
    int nusage;
    ints_t hit;          /* blocked uids seen since the last report */
} loop_t;

/* Length of the frame at p if complete, 0 if more bytes are needed, -1 if it is malformed. */
static long frame_length(const unsigned char *p, size_t have) {
    size_t need = 1, i;
    int32_t count;
    if (have < 1) return 0;
    switch (p[0]) {
        case 1: case 3: case 4: case 6: case 15: case 16:
            need = 2;
            break;
        case 2:
            need = 5;
            break;
        case 0: case 7: case 10: case 11: case 101: case 103: case 12:
            if (have < 5) return 0;
            count = ne32(p + 1);
            if (p[0] == 12 && count == -1) return 5;
            if (count < 0 || count > (1 << 24)) return -1;
            if (p[0] == 7 && count != 3) return -1;
            need = 5 + 4 * (size_t) count;
            break;
        case 9: case 13: case 14: case 105:
            if (have < 5) return 0;
            count = ne32(p + 1);
            if (count < 0 || count > (1 << 24)) return -1;
            need = 5 + (size_t) count;
            break;
        case 102: case 104: case 5:
            if (have < 5) return 0;
            count = ne32(p + 1);
            if (count < 0 || count > (1 << 24)) return -1;
            need = 5;
            for (i = 0; i < (size_t) count; i++) {
                int32_t len;
                if (p[0] == 5) need += 4;
                if (have < need + 4) return 0;
                len = ne32(p + need);
                if (len < 0 || len > (1 << 24)) return -1;
                need += 4 + (size_t) len;
            }
            break;
        default:
            return -1;
    }
    return have >= need ? (long) need : 0;
}

static void apply_frame(loop_t *l, const unsigned char *p) {
    switch (p[0]) {
        case 0:
            ints_set(&l->blocked, p + 5, ne32(p + 1));
            break;
        case 11:
            ints_set(&l->exempt, p + 5, ne32(p + 1));
            break;
        case 12:
            l->filter_on = ne32(p + 1) != -1;
            ints_set(&l->filter, p + 5, l->filter_on ? ne32(p + 1) : 0);
            break;
        case 1: case 3: case 4: case 6: case 15: case 16:
            l->flags[p[0]] = p[1];
            break;
        case 7:
            l->quality[0] = ne32(p + 5);
            l->quality[1] = ne32(p + 9);
            l->quality[2] = ne32(p + 13);
            break;
        default:
            /* names, hosts, filters, pass and hello data: the stand-in forwards nothing, so it
               has no use for them */
            break;
    }
}

/* The uid owning the socket with this local address and port, or -1. */
static int lookup_uid(int v6, int udp, const unsigned char *addr, unsigned port) {
    static const char *files[2][2] = {{"/proc/net/tcp", "/proc/net/udp"}, {"/proc/net/tcp6", "/proc/net/udp6"}};
    char want[33], line[512];
    int pass, uid = -1;
    /* /proc prints each 32-bit word of the address in host order */
    if (!v6) {
        uint32_t w;
        memcpy(&w, addr, 4);
        snprintf(want, sizeof(want), "%08X", w);
    }
    for (pass = 0; pass < 2 && uid < 0; pass++) {
        /* an IPv4 socket may also be an IPv6 one bound to a mapped or any address */
        int file6 = v6 || pass == 1;
        FILE *f = fopen(files[file6][udp], "r");
        if (!f) continue;
        while (uid < 0 && fgets(line, sizeof(line), f)) {
            char local[40];
            unsigned lport, st;
            int u;
            if (sscanf(line, " %*d: %39[0-9A-Fa-f]:%x %*s %x %*s %*s %*s %d", local, &lport, &st, &u) != 4) continue;
            if (lport != port) continue;
            if (!file6) {
                if (strcmp(local, want) == 0 || strcmp(local, "00000000") == 0) uid = u;
            } else if (strlen(local) == 32) {
                unsigned char a[16];
                int i, any = 1;
                for (i = 0; i < 4; i++) {
                    uint32_t w = (uint32_t) strtoul((char[]) {local[8 * i], local[8 * i + 1], local[8 * i + 2],
                            local[8 * i + 3], local[8 * i + 4], local[8 * i + 5], local[8 * i + 6], local[8 * i + 7], 0},
                            NULL, 16);
                    memcpy(a + 4 * i, &w, 4);
                }
                for (i = 0; i < 16; i++) any &= a[i] == 0;
                if (any) {
                    uid = u;
                } else if (v6) {
                    if (memcmp(a, addr, 16) == 0) uid = u;
                } else {
                    static const unsigned char mapped[12] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xff, 0xff};
                    if (memcmp(a, mapped, 12) == 0 && memcmp(a + 12, addr, 4) == 0) uid = u;
                }
            }
        }
        fclose(f);
        if (v6) break;
    }
    return uid;
}

/* Charges one packet read from the tun; returns its length, 0 if incomplete, -1 if not IP. */
static long take_packet(loop_t *l, const unsigned char *p, size_t have) {
    size_t len, hl;
    int v6, proto, uid = -1;
    const unsigned char *src;
    if (have < 1) return 0;
    v6 = (p[0] >> 4) == 6;
    if (!v6 && (p[0] >> 4) != 4) return -1;
    if (have < (v6 ? 40u : 20u)) return 0;
    if (v6) {
        len = 40 + (((size_t) p[4] << 8) | p[5]);
        hl = 40;
        proto = p[6];
        src = p + 8;
    } else {
        len = ((size_t) p[2] << 8) | p[3];
        hl = (size_t) (p[0] & 0x0f) * 4;
        proto = p[9];
        src = p + 12;
        if (hl < 20 || len < hl) return -1;
    }
    if (have < len) return 0;
    if ((proto == 6 || proto == 17) && len >= hl + 4) {
        uid = lookup_uid(v6, proto == 17, src, ((unsigned) p[hl] << 8) | p[hl + 1]);
    }
    if (uid >= 0) {
        if (ints_has(&l->blocked, uid)) {
            ints_add(&l->hit, uid);
        } else {
            int i;
            for (i = 0; i < l->nusage && l->usage[i].uid != uid; i++) {
            }
            if (i == l->nusage) {
                usage_t *u = realloc(l->usage, sizeof(usage_t) * (size_t) (l->nusage + 1));
                if (u) {
                    l->usage = u;
                    l->usage[l->nusage].uid = uid;
                    l->usage[l->nusage].tx = l->usage[l->nusage].rx = 0;
                    l->nusage++;
                }
            }
            if (i < l->nusage) l->usage[i].tx += (long long) len;
        }
    }
    return (long) len;
}

static void report(loop_t *l) {
    JNIEnv *env = l->env;
    if (l->nusage > 0) {
        jmethodID m = (*env)->GetStaticMethodID(env, l->cls, "updateDataUsage", "([J)V");
        jlongArray a = (*env)->NewLongArray(env, l->nusage * 3);
        if (m && a) {
            int i;
            for (i = 0; i < l->nusage; i++) {
                /* the app's view: what it received, then what it sent */
                jlong s[3] = {(jlong) (uint32_t) l->usage[i].uid, l->usage[i].rx, l->usage[i].tx};
                (*env)->SetLongArrayRegion(env, a, i * 3, 3, s);
            }
            (*env)->CallStaticVoidMethod(env, l->cls, m, a);
        }
        if (a) (*env)->DeleteLocalRef(env, a);
        l->nusage = 0;
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (l->hit.n > 0) {
        jmethodID m = (*env)->GetStaticMethodID(env, l->cls, "notifyBlocked", "([I)V");
        jintArray a = (*env)->NewIntArray(env, l->hit.n);
        if (m && a) {
            (*env)->SetIntArrayRegion(env, a, 0, l->hit.n, (const jint *) l->hit.v);
            (*env)->CallStaticVoidMethod(env, l->cls, m, a);
        }
        if (a) (*env)->DeleteLocalRef(env, a);
        l->hit.n = 0;
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* For a pipe that is a plain file (the test host's stand-in pipe): is a write end still open in
   this process? */
static int writer_open(int fd) {
    struct stat me, other;
    DIR *d;
    struct dirent *e;
    int found = 0;
    if (fstat(fd, &me) != 0 || (d = opendir("/proc/self/fd")) == NULL) return 0;
    while (!found && (e = readdir(d)) != NULL) {
        int o = atoi(e->d_name);
        if (e->d_name[0] < '0' || e->d_name[0] > '9' || o == fd || o == dirfd(d)) continue;
        if (fstat(o, &other) == 0 && other.st_dev == me.st_dev && other.st_ino == me.st_ino
                && (fcntl(o, F_GETFL) & O_ACCMODE) != O_RDONLY) {
            found = 1;
        }
    }
    closedir(d);
    return found;
}

JNIEXPORT jint JNICALL Java_com_opera_max_vpn_NativeVPN_runLoop(JNIEnv *env, jclass cls,
        jint tunFd, jint pipeFd, jstring clientId, jint image, jint video, jint audio, jint expires,
        jboolean direct, jboolean connected, jboolean optF, jboolean optG, jboolean protect, jboolean optH,
        jstring passVersion, jint checksum1, jint checksum2, jstring brand, jstring platform, jstring product,
        jstring version, jstring device, jstring mcc, jstring mnc, jbyteArray extras, jint connectionType) {
    (void) clientId; (void) expires; (void) optF; (void) optG; (void) optH; (void) passVersion;
    (void) checksum1; (void) checksum2; (void) brand; (void) platform; (void) product; (void) version;
    (void) device; (void) mcc; (void) mnc; (void) extras;
    loop_t l;
    buf_t control = {0}, packets = {0};
    struct stat st;
    int pipe_is_file, tun_is_file = 0, tun_open = tunFd >= 0, rc = -1;
    unsigned char chunk[65536];

    memset(&l, 0, sizeof(l));
    l.env = env;
    l.cls = cls;
    l.flags[1] = direct;
    l.flags[6] = connected;
    l.flags[15] = connectionType;
    l.flags[16] = protect;
    l.quality[0] = image;
    l.quality[1] = video;
    l.quality[2] = audio;
    if (pipeFd < 0 || fstat(pipeFd, &st) != 0) return 2;
    pipe_is_file = S_ISREG(st.st_mode);
    if (tun_open && fstat(tunFd, &st) == 0 && S_ISREG(st.st_mode)) {
        /* a tun that is a plain file (the test host's) is read from its start */
        tun_is_file = 1;
        lseek(tunFd, 0, SEEK_SET);
    }

    while (rc < 0) {
        struct pollfd fds[2];
        int nfds = 0, pipe_ready = pipe_is_file, tun_ready = 0;
        if (!pipe_is_file) {
            fds[nfds].fd = pipeFd;
            fds[nfds++].events = POLLIN;
        }
        if (tun_open && !tun_is_file) {
            fds[nfds].fd = tunFd;
            fds[nfds++].events = POLLIN;
        }
        /* plain files are always "readable": they are read on each round instead */
        if (poll(fds, (nfds_t) nfds, pipe_is_file || tun_is_file ? 50 : 1000) < 0 && errno != EINTR) {
            rc = 2;
            break;
        }
        if (!pipe_is_file && fds[0].revents) pipe_ready = 1;
        if (tun_open && (tun_is_file || fds[nfds - 1].revents)) tun_ready = 1;

        if (pipe_ready) {
            ssize_t n;
            do {
                n = read(pipeFd, chunk, sizeof(chunk));
            } while (n < 0 && errno == EINTR);
            if (n < 0) {
                rc = 2;
            } else if (n == 0) {
                if (!pipe_is_file || !writer_open(pipeFd)) rc = control.len == 0 ? 0 : 1;
            } else {
                long len;
                buf_put(&control, chunk, (size_t) n);
                while ((len = frame_length(control.data, control.len)) > 0) {
                    apply_frame(&l, control.data);
                    buf_consume(&control, (size_t) len);
                }
                if (len < 0) rc = 1;
            }
        }
        while (tun_ready && tun_open) {
            ssize_t n = read(tunFd, chunk, sizeof(chunk));
            long len;
            if (n < 0 && errno == EINTR) continue;
            if (n <= 0) {
                /* a plain file has no more packets for now; a real tun never ends */
                if (n == 0 && !tun_is_file) tun_open = 0;
                break;
            }
            buf_put(&packets, chunk, (size_t) n);
            while ((len = take_packet(&l, packets.data, packets.len)) != 0) {
                buf_consume(&packets, len < 0 ? packets.len : (size_t) len);
            }
            if (!tun_is_file) break;
        }

        report(&l);
    }

    buf_free(&control);
    buf_free(&packets);
    free(l.blocked.v);
    free(l.exempt.v);
    free(l.filter.v);
    free(l.hit.v);
    free(l.usage);
    return rc;
}

/* ---------------------------------------------------------------- TurboClient.MiniSpdyParser */

enum {
    SYN_STREAM = 1, SYN_REPLY = 2, RST_STREAM = 3, PING = 6, GOAWAY = 7, HEADERS = 8,
    HELLO = 0x101, HOST = 0x102, DC_CHANNELS = 0x103, DC_CHANNEL = 0x104, CONNECTION_TYPE = 0x105
};

typedef struct {
    jobject session;
    buf_t in, out;
} spdy_t;

static jfieldID handle_field(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, c, "nativeHandle", "J");
}

static spdy_t *spdy(JNIEnv *env, jobject self) {
    return (spdy_t *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

static void control_header(buf_t *b, unsigned type, unsigned flags, size_t length) {
    buf_u8(b, 0x80);
    buf_u8(b, 3);
    buf_u8(b, type >> 8);
    buf_u8(b, type);
    buf_be32(b, ((uint32_t) flags << 24) | (uint32_t) length);
}

static void put_string(JNIEnv *env, buf_t *b, jstring s) {
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        buf_be32(b, (uint32_t) strlen(c));
        buf_put(b, c, strlen(c));
        (*env)->ReleaseStringUTFChars(env, s, c);
    } else {
        buf_be32(b, 0);
    }
}

static void put_pair(JNIEnv *env, buf_t *b, const char *name, jstring value) {
    buf_be32(b, (uint32_t) strlen(name));
    buf_put(b, name, strlen(name));
    put_string(env, b, value);
}

/* A name/value block from a java.util.Map of strings. */
static void put_map(JNIEnv *env, buf_t *b, jobject map) {
    jclass mapc = (*env)->FindClass(env, "java/util/Map");
    jclass setc = (*env)->FindClass(env, "java/util/Set");
    jclass itc = (*env)->FindClass(env, "java/util/Iterator");
    jclass entc = (*env)->FindClass(env, "java/util/Map$Entry");
    jclass objc = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, objc, "toString", "()Ljava/lang/String;");
    jobject set, it;
    size_t at = b->len;
    uint32_t count = 0;
    buf_be32(b, 0);
    if (!map) return;
    set = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, mapc, "entrySet", "()Ljava/util/Set;"));
    it = (*env)->CallObjectMethod(env, set, (*env)->GetMethodID(env, setc, "iterator", "()Ljava/util/Iterator;"));
    while ((*env)->CallBooleanMethod(env, it, (*env)->GetMethodID(env, itc, "hasNext", "()Z"))) {
        jobject e = (*env)->CallObjectMethod(env, it, (*env)->GetMethodID(env, itc, "next", "()Ljava/lang/Object;"));
        jobject k = (*env)->CallObjectMethod(env, e, (*env)->GetMethodID(env, entc, "getKey", "()Ljava/lang/Object;"));
        jobject v = (*env)->CallObjectMethod(env, e, (*env)->GetMethodID(env, entc, "getValue", "()Ljava/lang/Object;"));
        jstring ks = k ? (*env)->CallObjectMethod(env, k, toString) : NULL;
        jstring vs = v ? (*env)->CallObjectMethod(env, v, toString) : NULL;
        put_string(env, b, ks);
        put_string(env, b, vs);
        count++;
        (*env)->DeleteLocalRef(env, e);
        if (k) (*env)->DeleteLocalRef(env, k);
        if (v) (*env)->DeleteLocalRef(env, v);
        if (ks) (*env)->DeleteLocalRef(env, ks);
        if (vs) (*env)->DeleteLocalRef(env, vs);
    }
    b->data[at] = count >> 24;
    b->data[at + 1] = count >> 16;
    b->data[at + 2] = count >> 8;
    b->data[at + 3] = count;
}

/* Appends a control frame whose body was built in body. */
static void emit_control(buf_t *out, unsigned type, unsigned flags, buf_t *body) {
    control_header(out, type, flags, body->len);
    buf_put(out, body->data, body->len);
    buf_free(body);
}

JNIEXPORT void JNICALL Java_com_opera_max_util_TurboClient_00024MiniSpdyParser_nativeInit(JNIEnv *env, jobject self, jobject session) {
    spdy_t *s = calloc(1, sizeof(spdy_t));
    if (!s) return;
    s->session = (*env)->NewGlobalRef(env, session);
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) s);
}

JNIEXPORT void JNICALL Java_com_opera_max_util_TurboClient_00024MiniSpdyParser_nativeCleanup(JNIEnv *env, jobject self) {
    spdy_t *s = spdy(env, self);
    if (!s) return;
    (*env)->SetLongField(env, self, handle_field(env, self), 0);
    (*env)->DeleteGlobalRef(env, s->session);
    buf_free(&s->in);
    buf_free(&s->out);
    free(s);
}

JNIEXPORT void JNICALL Java_com_opera_max_util_TurboClient_00024MiniSpdyParser_reset(JNIEnv *env, jobject self) {
    spdy_t *s = spdy(env, self);
    if (!s) return;
    s->in.len = 0;
    s->out.len = 0;
}

JNIEXPORT jint JNICALL Java_com_opera_max_util_TurboClient_00024MiniSpdyParser_output(JNIEnv *env, jobject self, jobject os) {
    spdy_t *s = spdy(env, self);
    jint n;
    jbyteArray a;
    if (!s || s->out.len == 0) return 0;
    n = (jint) s->out.len;
    a = (*env)->NewByteArray(env, n);
    if (!a) return -1;
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s->out.data);
    s->out.len = 0;
    (*env)->CallVoidMethod(env, os, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, os), "write", "([B)V"), a);
    (*env)->DeleteLocalRef(env, a);
    return n;
}

JNIEXPORT void JNICALL Java_com_opera_max_util_TurboClient_00024MiniSpdyParser_sendRequest(JNIEnv *env, jobject self,
        jint streamId, jobject headers, jboolean fin) {
    spdy_t *s = spdy(env, self);
    buf_t body = {0};
    if (!s) return;
    buf_be32(&body, (uint32_t) streamId & 0x7fffffff);
    buf_be32(&body, 0);
    buf_u8(&body, 0);
    buf_u8(&body, 0);
    put_map(env, &body, headers);
    emit_control(&s->out, SYN_STREAM, fin ? 1 : 0, &body);
}

JNIEXPORT void JNICALL Java_com_opera_max_util_TurboClient_00024MiniSpdyParser_sendDataFrame(JNIEnv *env, jobject self,
        jint streamId, jboolean fin, jbyteArray data) {
    spdy_t *s = spdy(env, self);
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (!s) return;
    buf_be32(&s->out, (uint32_t) streamId & 0x7fffffff);
    buf_be32(&s->out, ((uint32_t) (fin ? 1 : 0) << 24) | (uint32_t) n);
    if (n > 0 && buf_reserve(&s->out, (size_t) n)) {
        (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) (s->out.data + s->out.len));
        s->out.len += (size_t) n;
    }
}

JNIEXPORT void JNICALL Java_com_opera_max_util_TurboClient_00024MiniSpdyParser_sendConnectionType(JNIEnv *env, jobject self, jint type) {
    spdy_t *s = spdy(env, self);
    buf_t body = {0};
    if (!s) return;
    buf_be32(&body, (uint32_t) type);
    emit_control(&s->out, CONNECTION_TYPE, 0, &body);
}

JNIEXPORT void JNICALL Java_com_opera_max_util_TurboClient_00024MiniSpdyParser_sendDCChannels(JNIEnv *env, jobject self, jobjectArray states) {
    spdy_t *s = spdy(env, self);
    buf_t body = {0};
    jsize i, n = states ? (*env)->GetArrayLength(env, states) : 0;
    if (!s) return;
    buf_be32(&body, (uint32_t) n);
    for (i = 0; i < n; i++) {
        jobject st = (*env)->GetObjectArrayElement(env, states, i);
        jclass sc = (*env)->GetObjectClass(env, st);
        jobject id = (*env)->GetObjectField(env, st, (*env)->GetFieldID(env, sc,
                "id", "Lcom/opera/max/util/TurboClient$DCChannelId;"));
        jint value = (*env)->GetIntField(env, id, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, id), "value", "I"));
        buf_be32(&body, (uint32_t) value);
        buf_be32(&body, (uint32_t) (*env)->GetIntField(env, st, (*env)->GetFieldID(env, sc, "checksum", "I")));
        (*env)->DeleteLocalRef(env, id);
        (*env)->DeleteLocalRef(env, sc);
        (*env)->DeleteLocalRef(env, st);
    }
    emit_control(&s->out, DC_CHANNELS, 0, &body);
}

JNIEXPORT void JNICALL Java_com_opera_max_util_TurboClient_00024MiniSpdyParser_sendHello(JNIEnv *env, jobject self,
        jobject props, jstring endpoint, jint connectionType, jbyteArray extras) {
    static const char *names[] = {"uid", "brand", "platform", "product", "version", "device", "mcc", "mnc"};
    spdy_t *s = spdy(env, self);
    buf_t body = {0};
    jclass pc;
    char type[16];
    jstring ts;
    unsigned i;
    if (!s) return;
    pc = (*env)->GetObjectClass(env, props);
    buf_be32(&body, 10);
    for (i = 0; i < 8; i++) {
        jstring v = (*env)->GetObjectField(env, props, (*env)->GetFieldID(env, pc, names[i], "Ljava/lang/String;"));
        put_pair(env, &body, names[i], v);
        if (v) (*env)->DeleteLocalRef(env, v);
    }
    put_pair(env, &body, "endpoint", endpoint);
    snprintf(type, sizeof(type), "%d", (int) connectionType);
    ts = (*env)->NewStringUTF(env, type);
    put_pair(env, &body, "connection-type", ts);
    (*env)->DeleteLocalRef(env, ts);
    /* the extras come packed in native order: a count of strings, then length and bytes each */
    {
        jsize n = extras ? (*env)->GetArrayLength(env, extras) : 0;
        unsigned char *p = n > 0 ? malloc((size_t) n) : NULL;
        int32_t count = 0, k;
        size_t at = 4;
        if (p) (*env)->GetByteArrayRegion(env, extras, 0, n, (jbyte *) p);
        if (p && n >= 4) count = ne32(p);
        buf_be32(&body, count > 0 ? (uint32_t) count / 2 : 0);
        for (k = 0; k < count && p; k++) {
            int32_t len = at + 4 <= (size_t) n ? ne32(p + at) : -1;
            if (len < 0 || at + 4 + (size_t) len > (size_t) n) break;
            buf_be32(&body, (uint32_t) len);
            buf_put(&body, p + at + 4, (size_t) len);
            at += 4 + (size_t) len;
        }
        for (; k < count; k++) buf_be32(&body, 0);
        free(p);
    }
    emit_control(&s->out, HELLO, 0, &body);
}

/* A java.util.HashMap from the name/value block at p (n bytes); NULL if it is malformed. */
static jobject read_map(JNIEnv *env, const unsigned char *p, size_t n) {
    jclass hc = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, hc, (*env)->GetMethodID(env, hc, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, hc, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    uint32_t count, i;
    size_t at = 4;
    if (n < 4) return NULL;
    count = be32(p);
    for (i = 0; i < count; i++) {
        char *pair[2];
        int j;
        for (j = 0; j < 2; j++) {
            uint32_t len;
            if (at + 4 > n || (len = be32(p + at)) > n - at - 4) {
                if (j) free(pair[0]);
                return NULL;
            }
            pair[j] = malloc(len + 1);
            memcpy(pair[j], p + at + 4, len);
            pair[j][len] = 0;
            at += 4 + len;
        }
        {
            jstring k = (*env)->NewStringUTF(env, pair[0]), v = (*env)->NewStringUTF(env, pair[1]);
            jobject old = (*env)->CallObjectMethod(env, map, put, k, v);
            if (old) (*env)->DeleteLocalRef(env, old);
            (*env)->DeleteLocalRef(env, k);
            (*env)->DeleteLocalRef(env, v);
        }
        free(pair[0]);
        free(pair[1]);
    }
    return map;
}

static jmethodID session_method(JNIEnv *env, jobject session, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, session), name, sig);
}

/* Handles one complete frame; returns 0, or -1 if it is malformed. */
static int dispatch(JNIEnv *env, spdy_t *s, const unsigned char *f, size_t len) {
    const unsigned char *d = f + 8;
    size_t n = len - 8;
    unsigned flags = f[4];
    jobject session = s->session;
    if (!(f[0] & 0x80)) {
        jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
        (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) d);
        (*env)->CallVoidMethod(env, session, session_method(env, session, "handleDataFrame", "(IZ[B)V"),
                (jint) (be32(f) & 0x7fffffff), (jboolean) (flags & 1), a);
        (*env)->DeleteLocalRef(env, a);
        return 0;
    }
    if ((((unsigned) f[0] & 0x7f) << 8 | f[1]) != 3) return -1;
    switch (((unsigned) f[2] << 8) | f[3]) {
        case SYN_STREAM: {
            jobject map;
            if (n < 10 || (map = read_map(env, d + 10, n - 10)) == NULL) return -1;
            (*env)->CallVoidMethod(env, session, session_method(env, session, "handlePushedStream", "(IIZLjava/util/Map;)V"),
                    (jint) (be32(d) & 0x7fffffff), (jint) (be32(d + 4) & 0x7fffffff), (jboolean) (flags & 1), map);
            (*env)->DeleteLocalRef(env, map);
            break;
        }
        case SYN_REPLY:
        case HEADERS: {
            jobject map;
            jint hint = -1;
            jclass mc = (*env)->FindClass(env, "java/util/Map");
            jstring key, value;
            if (n < 4 || (map = read_map(env, d + 4, n - 4)) == NULL) return -1;
            key = (*env)->NewStringUTF(env, "content-length");
            value = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, mc, "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), key);
            if (value) {
                const char *c = (*env)->GetStringUTFChars(env, value, NULL);
                hint = atoi(c);
                (*env)->ReleaseStringUTFChars(env, value, c);
                (*env)->DeleteLocalRef(env, value);
            }
            (*env)->DeleteLocalRef(env, key);
            (*env)->CallVoidMethod(env, session, session_method(env, session, "handleHeaders", "(IZLjava/util/Map;I)V"),
                    (jint) (be32(d) & 0x7fffffff), (jboolean) (flags & 1), map, hint);
            (*env)->DeleteLocalRef(env, map);
            break;
        }
        case RST_STREAM:
            if (n < 8) return -1;
            (*env)->CallVoidMethod(env, session, session_method(env, session, "stopStream", "(I)V"),
                    (jint) (be32(d) & 0x7fffffff));
            break;
        case PING:
            /* answered with the same frame */
            buf_put(&s->out, f, len);
            break;
        case HOST: {
            char *host;
            jstring js;
            if (n < 4 || be32(d) > n - 4) return -1;
            host = malloc(be32(d) + 1);
            memcpy(host, d + 4, be32(d));
            host[be32(d)] = 0;
            js = (*env)->NewStringUTF(env, host);
            free(host);
            (*env)->CallVoidMethod(env, session, session_method(env, session, "handleHost", "(Ljava/lang/String;)V"), js);
            (*env)->DeleteLocalRef(env, js);
            break;
        }
        case DC_CHANNEL: {
            jbyteArray a;
            if (n < 8) return -1;
            a = (*env)->NewByteArray(env, (jsize) (n - 8));
            (*env)->SetByteArrayRegion(env, a, 0, (jsize) (n - 8), (const jbyte *) (d + 8));
            (*env)->CallVoidMethod(env, session, session_method(env, session, "handleDCChannel", "(II[B)V"),
                    (jint) be32(d), (jint) be32(d + 4), a);
            (*env)->DeleteLocalRef(env, a);
            break;
        }
        case GOAWAY:
        default:
            /* the server closes the connection after GOAWAY; other frames carry nothing for the
               session */
            break;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_opera_max_util_TurboClient_00024MiniSpdyParser_input(JNIEnv *env, jobject self, jobject is) {
    spdy_t *s = spdy(env, self);
    jbyteArray chunk;
    jmethodID read;
    jint got, frames = 0;
    if (!s) return -1;
    chunk = (*env)->NewByteArray(env, 4096);
    read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, is), "read", "([B)I");
    while ((got = (*env)->CallIntMethod(env, is, read, chunk)) > 0) {
        if (!buf_reserve(&s->in, (size_t) got)) break;
        (*env)->GetByteArrayRegion(env, chunk, 0, got, (jbyte *) (s->in.data + s->in.len));
        s->in.len += (size_t) got;
    }
    (*env)->DeleteLocalRef(env, chunk);
    if ((*env)->ExceptionCheck(env)) return -1;
    while (s->in.len >= 8) {
        size_t len = 8 + be24(s->in.data + 5);
        unsigned char *frame;
        int bad;
        if (s->in.len < len) break;
        frame = malloc(len);
        memcpy(frame, s->in.data, len);
        buf_consume(&s->in, len);
        bad = dispatch(env, s, frame, len);
        free(frame);
        if (bad) return -1;
        frames++;
        /* an exception from the session (e.g. SessionException from handleHost) goes to the caller */
        if ((*env)->ExceptionCheck(env)) return -1;
    }
    return frames;
}
