// see-wdb: the app's own word-database engine behind com.lh.see.wdb.WDB.
//
// Everything lives flat in the folder given to Module_init (never in subfolders):
//   wdb            dictionary (read-only), UTF-8, one word a line, 8 TAB-separated fields:
//                  word ps chsmean enmean sent otherform synonym antonym; id = line number
//   *.cou          courses (read-only): course name, then one dictionary word a line
//   <course>.prg   learned word ids of that course, one a line
//   history        "date wordid isnew isfami isSpelled isSented isSelected"
//   wtrlist        review list: "wordid life nextdate"
//   comments       "wordid<TAB>text", text escapes \\ \n \r \t
//   confuse        "masterid slaveid slaveid ..."
//   pause_study, pause_spell, pause_sent, pause_select: pause records (first line WDBPAUSE)
// User data files are rewritten whole at every change. Dates are days since 1970-01-01 (local).

#include <jni.h>

#include <algorithm>
#include <cstdint>
#include <cstdio>
#include <cstdlib>
#include <ctime>
#include <fstream>
#include <map>
#include <mutex>
#include <random>
#include <set>
#include <sstream>
#include <string>
#include <unordered_map>
#include <vector>

namespace {

// ---------------------------------------------------------------- state

struct Entry { std::string f[8]; };  // word ps chsmean enmean sent otherform synonym antonym

struct HisRec { int date, id; bool isnew, fami, spelled, sented, selected; };

struct WtrRec { int id, life, next; };

struct Course {
    bool on = false;
    std::string path;
    std::vector<int> words;
    std::set<int> learned;
};

// One session of a mode (study or a drill).
struct Session {
    bool on = false;
    int day = 0;
    std::vector<int> ids;
    std::vector<char> isnew;   // study only: 1 new, 0 review
    size_t pos = 0;            // next id to hand out
    int cur = -1;              // word handed out last
    bool curNew = false;
    bool answered = true;      // cur already answered (or none)
    std::string course;        // study only
    bool fami = false;         // drills only
    bool mode = false;         // select: true = English prompt
    int bpos = 0, blen = 0;    // spell blank
};

enum { M_SELECT, M_SPELL, M_SENT };

std::recursive_mutex g_mu;
std::mt19937 g_rng{std::random_device{}()};

std::string g_dir;
std::vector<Entry> g_words;
std::unordered_map<std::string, int> g_index;  // lowercase word -> first id
Course g_course;
Session g_study, g_sel, g_spell, g_sent;
std::vector<HisRec> g_his;
std::map<long long, size_t> g_hisIdx;           // (date, id) -> index in g_his
std::vector<WtrRec> g_wtr;
std::map<int, std::string> g_notes;
std::map<int, std::vector<int>> g_confuse;

const int kIntervals[5] = {1, 2, 4, 7, 15};
const char* const kFields[8] = {"word", "ps", "chsmean", "enmean", "sent",
                                "otherform", "synonym", "antonym"};

#define LOCK std::lock_guard<std::recursive_mutex> lock_(g_mu)

// ---------------------------------------------------------------- helpers

int rnd(int n) { return n <= 1 ? 0 : std::uniform_int_distribution<int>(0, n - 1)(g_rng); }

bool validId(int id) { return id >= 0 && id < (int)g_words.size(); }

std::string lower(std::string s) {
    for (char& c : s)
        if (c >= 'A' && c <= 'Z') c = (char)(c - 'A' + 'a');
    return s;
}

bool readFile(const std::string& path, std::string& out) {
    std::ifstream in(path, std::ios::binary);
    if (!in) return false;
    std::ostringstream ss;
    ss << in.rdbuf();
    out = ss.str();
    if (out.compare(0, 3, "\xEF\xBB\xBF") == 0) out.erase(0, 3);
    return true;
}

void writeFile(const std::string& path, const std::string& data) {
    std::ofstream out(path, std::ios::binary | std::ios::trunc);
    out << data;
}

// Lines without their "\n" / "\r\n"; no extra empty line after a final newline.
std::vector<std::string> splitLines(const std::string& s) {
    std::vector<std::string> v;
    size_t b = 0;
    while (b < s.size()) {
        size_t e = s.find('\n', b);
        if (e == std::string::npos) e = s.size();
        std::string l = s.substr(b, e - b);
        if (!l.empty() && l.back() == '\r') l.pop_back();
        v.push_back(l);
        b = e + 1;
    }
    return v;
}

std::vector<std::string> split(const std::string& s, char sep) {
    std::vector<std::string> v;
    size_t b = 0;
    for (;;) {
        size_t e = s.find(sep, b);
        if (e == std::string::npos) { v.push_back(s.substr(b)); break; }
        v.push_back(s.substr(b, e - b));
        b = e + 1;
    }
    return v;
}

std::string trim(const std::string& s) {
    size_t b = s.find_first_not_of(" \t\r");
    if (b == std::string::npos) return "";
    size_t e = s.find_last_not_of(" \t\r");
    return s.substr(b, e - b + 1);
}

// Whole string as a decimal int.
bool parseInt(const std::string& s, int& v) {
    std::string t = trim(s);
    if (t.empty()) return false;
    char* end = nullptr;
    long x = std::strtol(t.c_str(), &end, 10);
    if (*end || x < -2147483647L || x > 2147483647L) return false;
    v = (int)x;
    return true;
}

// Whitespace-separated ints of a line; false if any token is not an int.
bool parseInts(const std::string& line, std::vector<int>& v) {
    std::istringstream ss(line);
    std::string tok;
    v.clear();
    while (ss >> tok) {
        int x;
        if (!parseInt(tok, x)) return false;
        v.push_back(x);
    }
    return true;
}

// ---------------------------------------------------------------- UTF-8 <-> UTF-16

std::string toU8(JNIEnv* env, jstring js) {
    std::string o;
    if (!js) return o;
    jsize n = env->GetStringLength(js);
    const jchar* c = env->GetStringChars(js, nullptr);
    for (jsize i = 0; i < n; i++) {
        uint32_t u = c[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
            u = 0x10000 + ((u - 0xD800) << 10) + (c[i + 1] - 0xDC00);
            i++;
        } else if (u >= 0xD800 && u < 0xE000) {
            u = 0xFFFD;  // lone surrogate
        }
        if (u < 0x80) {
            o += (char)u;
        } else if (u < 0x800) {
            o += (char)(0xC0 | (u >> 6));
            o += (char)(0x80 | (u & 0x3F));
        } else if (u < 0x10000) {
            o += (char)(0xE0 | (u >> 12));
            o += (char)(0x80 | ((u >> 6) & 0x3F));
            o += (char)(0x80 | (u & 0x3F));
        } else {
            o += (char)(0xF0 | (u >> 18));
            o += (char)(0x80 | ((u >> 12) & 0x3F));
            o += (char)(0x80 | ((u >> 6) & 0x3F));
            o += (char)(0x80 | (u & 0x3F));
        }
    }
    env->ReleaseStringChars(js, c);
    return o;
}

std::vector<jchar> toU16(const std::string& s) {
    std::vector<jchar> o;
    size_t i = 0, n = s.size();
    while (i < n) {
        unsigned char b = (unsigned char)s[i];
        uint32_t u;
        int len;
        if (b < 0x80) { u = b; len = 1; }
        else if ((b & 0xE0) == 0xC0) { u = b & 0x1F; len = 2; }
        else if ((b & 0xF0) == 0xE0) { u = b & 0x0F; len = 3; }
        else if ((b & 0xF8) == 0xF0) { u = b & 0x07; len = 4; }
        else { o.push_back(0xFFFD); i++; continue; }
        bool ok = i + len <= n;
        for (int k = 1; ok && k < len; k++) {
            unsigned char cb = (unsigned char)s[i + k];
            if ((cb & 0xC0) != 0x80) ok = false;
            else u = (u << 6) | (cb & 0x3F);
        }
        static const uint32_t minOf[5] = {0, 0, 0x80, 0x800, 0x10000};
        if (!ok || u < minOf[len] || u > 0x10FFFF || (u >= 0xD800 && u < 0xE000)) {
            o.push_back(0xFFFD);
            i++;
            continue;
        }
        if (u >= 0x10000) {
            u -= 0x10000;
            o.push_back((jchar)(0xD800 + (u >> 10)));
            o.push_back((jchar)(0xDC00 + (u & 0x3FF)));
        } else {
            o.push_back((jchar)u);
        }
        i += len;
    }
    return o;
}

jstring toJ(JNIEnv* env, const std::string& s) {
    std::vector<jchar> u = toU16(s);
    return env->NewString(u.data(), (jsize)u.size());
}

// ---------------------------------------------------------------- dates

int daysFromCivil(int y, int m, int d) {
    y -= m <= 2;
    int era = (y >= 0 ? y : y - 399) / 400;
    int yoe = y - era * 400;
    int doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
    int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return era * 146097 + doe - 719468;
}

void civilFromDays(int z, int& y, int& m, int& d) {
    z += 719468;
    int era = (z >= 0 ? z : z - 146096) / 146097;
    int doe = z - era * 146097;
    int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    int doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    int mp = (5 * doy + 2) / 153;
    d = doy - (153 * mp + 2) / 5 + 1;
    m = mp < 10 ? mp + 3 : mp - 9;
    y = yoe + era * 400 + (m <= 2);
}

int today() {
    time_t t = time(nullptr);
    struct tm tmv;
    localtime_r(&t, &tmv);
    return daysFromCivil(tmv.tm_year + 1900, tmv.tm_mon + 1, tmv.tm_mday);
}

// ---------------------------------------------------------------- user data: save / load

long long hisKey(int date, int id) { return ((long long)date << 32) | (uint32_t)id; }

void saveHistory() {
    std::string s;
    for (const HisRec& r : g_his)
        s += std::to_string(r.date) + ' ' + std::to_string(r.id) + ' ' + (r.isnew ? '1' : '0') +
             ' ' + (r.fami ? '1' : '0') + ' ' + (r.spelled ? '1' : '0') + ' ' +
             (r.sented ? '1' : '0') + ' ' + (r.selected ? '1' : '0') + '\n';
    writeFile(g_dir + "history", s);
}

void saveWtr() {
    std::string s;
    for (const WtrRec& w : g_wtr)
        s += std::to_string(w.id) + ' ' + std::to_string(w.life) + ' ' + std::to_string(w.next) + '\n';
    writeFile(g_dir + "wtrlist", s);
}

void saveNotes() {
    std::string s;
    for (const auto& kv : g_notes) {
        s += std::to_string(kv.first) + '\t';
        for (char c : kv.second) {
            if (c == '\\') s += "\\\\";
            else if (c == '\n') s += "\\n";
            else if (c == '\r') s += "\\r";
            else if (c == '\t') s += "\\t";
            else s += c;
        }
        s += '\n';
    }
    writeFile(g_dir + "comments", s);
}

void saveConfuse() {
    std::string s;
    for (const auto& kv : g_confuse) {
        if (kv.second.empty()) continue;
        s += std::to_string(kv.first);
        for (int id : kv.second) s += ' ' + std::to_string(id);
        s += '\n';
    }
    writeFile(g_dir + "confuse", s);
}

void loadUserData() {
    std::string s;
    std::vector<int> v;
    if (readFile(g_dir + "history", s))
        for (const std::string& l : splitLines(s))
            if (parseInts(l, v) && v.size() == 7 && !g_hisIdx.count(hisKey(v[0], v[1]))) {
                g_hisIdx[hisKey(v[0], v[1])] = g_his.size();
                g_his.push_back({v[0], v[1], v[2] != 0, v[3] != 0, v[4] != 0, v[5] != 0, v[6] != 0});
            }
    if (readFile(g_dir + "wtrlist", s))
        for (const std::string& l : splitLines(s))
            if (parseInts(l, v) && v.size() == 3) g_wtr.push_back({v[0], v[1], v[2]});
    if (readFile(g_dir + "comments", s))
        for (const std::string& l : splitLines(s)) {
            size_t tab = l.find('\t');
            int id;
            if (tab == std::string::npos || !parseInt(l.substr(0, tab), id)) continue;
            std::string t;
            for (size_t i = tab + 1; i < l.size(); i++) {
                if (l[i] != '\\' || i + 1 == l.size()) { t += l[i]; continue; }
                char c = l[++i];
                t += c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
            }
            if (!t.empty()) g_notes[id] = t;
        }
    if (readFile(g_dir + "confuse", s))
        for (const std::string& l : splitLines(s))
            if (parseInts(l, v) && v.size() >= 2) {
                std::vector<int>& dst = g_confuse[v[0]];
                for (size_t i = 1; i < v.size(); i++)
                    if (v[i] != v[0] && std::find(dst.begin(), dst.end(), v[i]) == dst.end())
                        dst.push_back(v[i]);
            }
}

// ---------------------------------------------------------------- courses

bool readCourse(const std::string& path, std::vector<int>& words) {
    std::string s;
    if (!readFile(path, s)) return false;
    std::vector<std::string> ls = splitLines(s);
    std::set<int> seen;
    for (size_t i = 1; i < ls.size(); i++) {
        auto it = g_index.find(lower(trim(ls[i])));
        if (it != g_index.end() && seen.insert(it->second).second) words.push_back(it->second);
    }
    return true;
}

std::set<int> readPrg(const std::string& coursePath) {
    std::set<int> r;
    std::string s;
    int id;
    if (readFile(coursePath + ".prg", s))
        for (const std::string& l : splitLines(s))
            if (parseInt(l, id)) r.insert(id);
    return r;
}

void writePrg(const std::string& coursePath, const std::set<int>& learned) {
    std::string s;
    for (int id : learned) s += std::to_string(id) + '\n';
    writeFile(coursePath + ".prg", s);
}

// Marks id learned in the course at path (the current one or another course file).
void markLearned(const std::string& path, int id) {
    if (g_course.on && g_course.path == path) {
        g_course.learned.insert(id);
        writePrg(path, g_course.learned);
    } else {
        std::set<int> l = readPrg(path);
        l.insert(id);
        writePrg(path, l);
    }
}

int remainNum() {
    int n = 0;
    for (int id : g_course.words)
        if (!g_course.learned.count(id)) n++;
    return n;
}

// ---------------------------------------------------------------- history / review list

// Adds a record unless (date, id) already has one.
void addHistory(int date, int id, bool isnew, bool fami) {
    long long k = hisKey(date, id);
    if (g_hisIdx.count(k)) return;
    g_hisIdx[k] = g_his.size();
    g_his.push_back({date, id, isnew, fami, false, false, false});
    saveHistory();
}

void markDone(int mode, int date, int id) {
    auto it = g_hisIdx.find(hisKey(date, id));
    if (it == g_hisIdx.end()) return;
    HisRec& r = g_his[it->second];
    (mode == M_SELECT ? r.selected : mode == M_SPELL ? r.spelled : r.sented) = true;
    saveHistory();
}

WtrRec* findWtr(int id) {
    for (WtrRec& w : g_wtr)
        if (w.id == id) return &w;
    return nullptr;
}

void wtrAdd(int id) {
    if (!validId(id)) return;
    WtrRec* w = findWtr(id);
    if (w) { w->life = 6; w->next = today(); }
    else g_wtr.push_back({id, 6, today()});
    saveWtr();
}

// A right answer on a review word: one review fewer, next date along the curve.
void wtrRight(int id) {
    WtrRec* w = findWtr(id);
    if (!w) return;
    w->life--;
    if (w->life <= 0) {
        g_wtr.erase(g_wtr.begin() + (w - g_wtr.data()));
    } else {
        int i = std::min(4, std::max(0, 5 - w->life));
        w->next = today() + kIntervals[i];
    }
    saveWtr();
}

std::vector<int> todayWtrs() {
    std::vector<int> v;
    int t = today();
    for (const WtrRec& w : g_wtr)
        if (w.next <= t) v.push_back(w.id);
    return v;
}

// ---------------------------------------------------------------- sessions

Session& drill(int mode) { return mode == M_SELECT ? g_sel : mode == M_SPELL ? g_spell : g_sent; }

bool drillStart(int mode, bool fami, bool newOnly, int date) {
    Session& s = drill(mode);
    s = Session();
    for (const HisRec& r : g_his) {
        if (r.date != date || r.fami != fami) continue;
        bool done = mode == M_SELECT ? r.selected : mode == M_SPELL ? r.spelled : r.sented;
        if (newOnly && done) continue;
        s.ids.push_back(r.id);
    }
    std::shuffle(s.ids.begin(), s.ids.end(), g_rng);
    s.day = date;
    s.fami = fami;
    s.on = !s.ids.empty();
    return s.on;
}

// Hands out the next word of a session, -1 when none is left.
int nextWord(Session& s) {
    s.cur = -1;
    s.answered = true;
    if (!s.on || s.pos >= s.ids.size()) return -1;
    s.curNew = !s.isnew.empty() && s.isnew[s.pos];
    s.cur = s.ids[s.pos++];
    s.answered = false;
    return s.cur;
}

int remain(const Session& s) { return s.on ? (int)(s.ids.size() - s.pos) : 0; }

void drillAnswer(int mode, bool right) {
    Session& s = drill(mode);
    if (!s.on || s.cur < 0 || s.answered) return;
    s.answered = true;
    if (right) markDone(mode, s.day, s.cur);
}

void studyAnswer(bool right) {
    Session& s = g_study;
    if (!s.on || s.cur < 0 || s.answered) return;
    s.answered = true;
    int id = s.cur;
    if (s.curNew) {
        markLearned(s.course, id);
        addHistory(s.day, id, true, right);
        if (!right) wtrAdd(id);
    } else {
        addHistory(s.day, id, false, false);
        if (right) wtrRight(id);
        else wtrAdd(id);
    }
}

// Picks the blanked run for the spell drill: consecutive ASCII letters inside one run of
// letters, 1 .. about half of the word's letters.
void pickBlank(Session& s) {
    s.bpos = s.blen = 0;
    if (!validId(s.cur)) return;
    std::vector<jchar> w = toU16(g_words[s.cur].f[0]);
    std::vector<std::pair<int, int>> runs;  // start, length
    int letters = 0;
    for (int i = 0; i < (int)w.size(); i++) {
        jchar c = w[i];
        if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) continue;
        letters++;
        if (!runs.empty() && runs.back().first + runs.back().second == i) runs.back().second++;
        else runs.push_back({i, 1});
    }
    if (runs.empty()) return;
    int maxLen = std::max(1, letters / 2);
    std::pair<int, int> r = runs[rnd((int)runs.size())];
    s.blen = 1 + rnd(std::min(maxLen, r.second));
    s.bpos = r.first + rnd(r.second - s.blen + 1);
}

// ---------------------------------------------------------------- pause records

const char* pauseName(int m) {  // m: 0 study, 1 select, 2 spell, 3 sent
    static const char* const n[4] = {"pause_study", "pause_select", "pause_spell", "pause_sent"};
    return n[m];
}

Session& pauseSession(int m) { return m == 0 ? g_study : m == 1 ? g_sel : m == 2 ? g_spell : g_sent; }

// Drops the mode's record: the session came back or ran to its end, or all pauses are reset.
void pauseDrop(int m) {
    if (!g_dir.empty()) std::remove((g_dir + pauseName(m)).c_str());
}

// Record: WDBPAUSE / day / (study: course path | drills: isfami) / count / one word a line
// (study: "id isnew", drills: "id"). The unanswered current word comes first.
void pauseWrite(int m) {
    Session& s = pauseSession(m);
    if (!s.on) return;
    std::vector<std::pair<int, int>> w;
    if (s.cur >= 0 && !s.answered) w.push_back({s.cur, s.curNew});
    for (size_t i = s.pos; i < s.ids.size(); i++)
        w.push_back({s.ids[i], s.isnew.empty() ? 0 : s.isnew[i]});
    std::string o = "WDBPAUSE\n" + std::to_string(s.day) + '\n';
    o += m == 0 ? s.course + '\n' : std::string(s.fami ? "1\n" : "0\n");
    o += std::to_string(w.size()) + '\n';
    for (const auto& p : w)
        o += std::to_string(p.first) + (m == 0 ? (p.second ? " 1\n" : " 0\n") : "\n");
    writeFile(g_dir + pauseName(m), o);
}

// Loads the record as the mode's session; returns its day, 0 when missing or broken.
int pauseRestart(int m) {
    std::string path = g_dir + pauseName(m), data;
    if (g_dir.empty() || !readFile(path, data)) return 0;
    std::vector<std::string> ls = splitLines(data);
    Session s;
    int n, fami = 0;
    if (ls.size() < 4 || ls[0] != "WDBPAUSE" || !parseInt(ls[1], s.day) || s.day <= 0 ||
        !parseInt(ls[3], n) || n < 0 || ls.size() < 4 + (size_t)n)
        return 0;
    if (m == 0) {
        if (ls[2].empty()) return 0;
        s.course = ls[2];
    } else if (!parseInt(ls[2], fami)) {
        return 0;
    }
    std::vector<int> v;
    for (int i = 0; i < n; i++) {
        if (!parseInts(ls[4 + i], v) || v.size() != (m == 0 ? 2u : 1u) || !validId(v[0])) return 0;
        s.ids.push_back(v[0]);
        if (m == 0) s.isnew.push_back(v[1] != 0);
    }
    s.fami = fami != 0;
    s.on = true;
    pauseSession(m) = s;
    pauseDrop(m);
    return s.day;
}

bool pauseExists(int m) {
    if (g_dir.empty()) return false;
    std::ifstream f(g_dir + pauseName(m));
    return (bool)f;
}

// ---------------------------------------------------------------- Java objects

jobject newObj(JNIEnv* env, jclass c) { return env->NewObject(c, env->GetMethodID(c, "<init>", "()V")); }

jobject makeWord(JNIEnv* env, jclass c, int id) {
    jobject o = newObj(env, c);
    if (!validId(id)) return o;
    for (int i = 0; i < 8; i++) {
        jstring s = toJ(env, g_words[id].f[i]);
        env->SetObjectField(o, env->GetFieldID(c, kFields[i], "Ljava/lang/String;"), s);
        env->DeleteLocalRef(s);
    }
    return o;
}

jshortArray shortArray(JNIEnv* env, const std::vector<int>& v) {
    std::vector<jshort> t(v.begin(), v.end());
    jshortArray a = env->NewShortArray((jsize)t.size());
    if (!t.empty()) env->SetShortArrayRegion(a, 0, (jsize)t.size(), t.data());
    return a;
}

int findWord(const std::string& w) {
    auto it = g_index.find(lower(w));
    return it == g_index.end() ? -1 : it->second;
}

}  // namespace

// ================================================================ JNI

#define JF(ret, name) JNIEXPORT ret JNICALL Java_com_lh_see_wdb_WDB_##name

extern "C" {

// ---------------------------------------------------------------- DRM

JF(jint, DRM_1gen_1devcode)(JNIEnv*, jclass) {
    LOCK;
    return 100000 + rnd(900000);
}

// No licence key exists in this build, so every activation code is refused.
JF(jboolean, DRM_1check)(JNIEnv*, jclass, jint, jint) { return JNI_FALSE; }

// The argument is the lowercase hex MD5 of drm1's bytes followed by drm2's (see PayActivity);
// the value below is that of the shipped images.
JF(jboolean, DRM_1is_1payimg_1good)(JNIEnv* env, jclass, jstring md5) {
    return toU8(env, md5) == "6b44f1332de47626725c2393180eaf8a";
}

// ---------------------------------------------------------------- Module

JF(jboolean, Module_1init)(JNIEnv* env, jclass, jstring dir) {
    LOCK;
    g_dir = toU8(env, dir);
    g_words.clear();
    g_index.clear();
    g_course = Course();
    g_study = g_sel = g_spell = g_sent = Session();
    g_his.clear();
    g_hisIdx.clear();
    g_wtr.clear();
    g_notes.clear();
    g_confuse.clear();
    std::string s;
    bool ok = readFile(g_dir + "wdb", s);
    if (ok) {
        for (const std::string& l : splitLines(s)) {
            Entry e;
            std::vector<std::string> f = split(l, '\t');
            for (size_t i = 0; i < 8 && i < f.size(); i++) e.f[i] = f[i];
            g_index.emplace(lower(e.f[0]), (int)g_words.size());
            g_words.push_back(e);
        }
    }
    loadUserData();
    return ok;
}

JF(void, Module_1newStudy)(JNIEnv*, jclass) { LOCK; g_study = Session(); }
JF(void, Module_1newSelect)(JNIEnv*, jclass) { LOCK; g_sel = Session(); }
JF(void, Module_1newSpell)(JNIEnv*, jclass) { LOCK; g_spell = Session(); }
JF(void, Module_1newSent)(JNIEnv*, jclass) { LOCK; g_sent = Session(); }

// ---------------------------------------------------------------- Date

JF(jint, Date_1getTodayDate)(JNIEnv*, jclass) { return today(); }

JF(jobject, Date_1date2ymd)(JNIEnv* env, jclass, jint date) {
    int y, m, d;
    civilFromDays(date, y, m, d);
    jclass c = env->FindClass("com/lh/see/wdb/HisDate");
    jobject o = newObj(env, c);
    env->SetIntField(o, env->GetFieldID(c, "year", "I"), y);
    env->SetIntField(o, env->GetFieldID(c, "month", "I"), m);
    env->SetIntField(o, env->GetFieldID(c, "day", "I"), d);
    return o;
}

// ---------------------------------------------------------------- History

JF(jint, History_1getTodayNewNum)(JNIEnv*, jclass) {
    LOCK;
    int t = today(), n = 0;
    for (const HisRec& r : g_his)
        if (r.date == t && r.isnew) n++;
    return n;
}

JF(jintArray, History_1getAllDate)(JNIEnv* env, jclass) {
    LOCK;
    std::vector<jint> v;
    std::set<int> seen;
    for (const HisRec& r : g_his)
        if (seen.insert(r.date).second) v.push_back(r.date);
    jintArray a = env->NewIntArray((jsize)v.size());
    if (!v.empty()) env->SetIntArrayRegion(a, 0, (jsize)v.size(), v.data());
    return a;
}

JF(jobjectArray, History_1getHisWordByDate)(JNIEnv* env, jclass, jint date) {
    LOCK;
    std::vector<const HisRec*> v;
    for (const HisRec& r : g_his)
        if (r.date == date) v.push_back(&r);
    jclass c = env->FindClass("com/lh/see/wdb/HisWord");
    jfieldID fId = env->GetFieldID(c, "wordid", "S"), fSel = env->GetFieldID(c, "isSelected", "Z"),
             fSpell = env->GetFieldID(c, "isSpelled", "Z"), fSent = env->GetFieldID(c, "isSented", "Z"),
             fNew = env->GetFieldID(c, "isnew", "Z"), fFami = env->GetFieldID(c, "isfami", "Z"),
             fDate = env->GetFieldID(c, "date", "I");
    jobjectArray a = env->NewObjectArray((jsize)v.size(), c, nullptr);
    for (size_t i = 0; i < v.size(); i++) {
        jobject o = newObj(env, c);
        env->SetShortField(o, fId, (jshort)v[i]->id);
        env->SetBooleanField(o, fSel, v[i]->selected);
        env->SetBooleanField(o, fSpell, v[i]->spelled);
        env->SetBooleanField(o, fSent, v[i]->sented);
        env->SetBooleanField(o, fNew, v[i]->isnew);
        env->SetBooleanField(o, fFami, v[i]->fami);
        env->SetIntField(o, fDate, v[i]->date);
        env->SetObjectArrayElement(a, (jsize)i, o);
        env->DeleteLocalRef(o);
    }
    return a;
}

// ---------------------------------------------------------------- Comment

JF(void, Comment_1bindConfuseWord)(JNIEnv*, jclass, jshort master, jshort slave) {
    LOCK;
    if (master == slave || !validId(master) || !validId(slave)) return;
    std::vector<int>& v = g_confuse[master];
    if (std::find(v.begin(), v.end(), slave) != v.end()) return;
    v.push_back(slave);
    saveConfuse();
}

JF(void, Comment_1unbindConfuseWord)(JNIEnv*, jclass, jshort master, jshort slave) {
    LOCK;
    auto it = g_confuse.find(master);
    if (it == g_confuse.end()) return;
    std::vector<int>& v = it->second;
    v.erase(std::remove(v.begin(), v.end(), (int)slave), v.end());
    if (v.empty()) g_confuse.erase(it);
    saveConfuse();
}

JF(jshortArray, Comment_1getConfuseWords)(JNIEnv* env, jclass, jshort id) {
    LOCK;
    auto it = g_confuse.find(id);
    return shortArray(env, it == g_confuse.end() ? std::vector<int>() : it->second);
}

JF(void, Comment_1setComment)(JNIEnv* env, jclass, jshort id, jstring text) {
    LOCK;
    if (!validId(id)) return;
    std::string t = toU8(env, text);
    if (t.empty()) g_notes.erase(id);
    else g_notes[id] = t;
    saveNotes();
}

JF(jstring, Comment_1getComment)(JNIEnv* env, jclass, jshort id) {
    LOCK;
    auto it = g_notes.find(id);
    return toJ(env, it == g_notes.end() ? std::string() : it->second);
}

// ---------------------------------------------------------------- WTR

JF(void, WTR_1add_1to_1WTRList)(JNIEnv*, jclass, jshort id) { LOCK; wtrAdd(id); }

JF(jshortArray, WTR_1getTodayWTRs)(JNIEnv* env, jclass) {
    LOCK;
    return shortArray(env, todayWtrs());
}

JF(jobjectArray, WTR_1getTotalWTRs)(JNIEnv* env, jclass) {
    LOCK;
    jclass c = env->FindClass("com/lh/see/wdb/WTRWord");
    jfieldID fId = env->GetFieldID(c, "wordid", "S"), fLife = env->GetFieldID(c, "life", "S"),
             fNext = env->GetFieldID(c, "nextdate", "I");
    jobjectArray a = env->NewObjectArray((jsize)g_wtr.size(), c, nullptr);
    for (size_t i = 0; i < g_wtr.size(); i++) {
        jobject o = newObj(env, c);
        env->SetShortField(o, fId, (jshort)g_wtr[i].id);
        env->SetShortField(o, fLife, (jshort)g_wtr[i].life);
        env->SetIntField(o, fNext, g_wtr[i].next);
        env->SetObjectArrayElement(a, (jsize)i, o);
        env->DeleteLocalRef(o);
    }
    return a;
}

// ---------------------------------------------------------------- Course

JF(jboolean, Course_1loadCou)(JNIEnv* env, jclass, jstring path) {
    LOCK;
    g_course = Course();
    std::string p = toU8(env, path);
    if (!readCourse(p, g_course.words)) return JNI_FALSE;
    g_course.on = true;
    g_course.path = p;
    g_course.learned = readPrg(p);
    return JNI_TRUE;
}

JF(jstring, Course_1getDesc)(JNIEnv* env, jclass, jstring path) {
    std::string s;
    if (!readFile(toU8(env, path), s)) return toJ(env, "");
    std::vector<std::string> ls = splitLines(s);
    return toJ(env, ls.empty() ? std::string() : trim(ls[0]));
}

JF(void, Course_1resetCourse)(JNIEnv*, jclass) {
    LOCK;
    if (!g_course.on) return;
    g_course.learned.clear();
    writePrg(g_course.path, g_course.learned);
}

// A wrong option of the choice drill: never the word its session asks while the course holds another.
JF(jshort, Course_1randomReadWord)(JNIEnv*, jclass) {
    LOCK;
    const std::vector<int>& w = g_course.words;
    if (w.empty()) return -1;
    int ask = g_sel.on ? g_sel.cur : -1, id;
    bool other = std::count(w.begin(), w.end(), ask) < (long)w.size();
    do id = w[rnd((int)w.size())];
    while (id == ask && other);
    return (jshort)id;
}

JF(jint, Course_1getTotalCouWordNum)(JNIEnv*, jclass) {
    LOCK;
    return (jint)g_course.words.size();
}

JF(jint, Course_1getRemainCouWordNum)(JNIEnv*, jclass) {
    LOCK;
    return remainNum();
}

// ---------------------------------------------------------------- Study

JF(jboolean, Study_1start)(JNIEnv*, jclass, jint num) {
    LOCK;
    g_study = Session();
    if (!g_course.on) return JNI_FALSE;
    std::vector<int> fresh;
    for (int id : g_course.words)
        if (!g_course.learned.count(id)) fresh.push_back(id);
    std::shuffle(fresh.begin(), fresh.end(), g_rng);
    fresh.resize(std::min(fresh.size(), (size_t)std::max(0, (int)num)));
    std::vector<std::pair<int, char>> all;
    std::set<int> in(fresh.begin(), fresh.end());
    for (int id : fresh) all.push_back({id, 1});
    for (int id : todayWtrs())
        if (in.insert(id).second) all.push_back({id, 0});
    std::shuffle(all.begin(), all.end(), g_rng);
    for (const auto& p : all) {
        g_study.ids.push_back(p.first);
        g_study.isnew.push_back(p.second);
    }
    g_study.day = today();
    g_study.course = g_course.path;
    g_study.on = true;
    return JNI_TRUE;
}

JF(jshort, Study_1getNextWord)(JNIEnv*, jclass) { LOCK; return (jshort)nextWord(g_study); }
JF(void, Study_1ansRight)(JNIEnv*, jclass) { LOCK; studyAnswer(true); }
JF(void, Study_1ansWrong)(JNIEnv*, jclass) { LOCK; studyAnswer(false); }
JF(jint, Study_1getCurrentRemainNum)(JNIEnv*, jclass) { LOCK; return remain(g_study); }

JF(jboolean, Study_1end)(JNIEnv*, jclass) {
    LOCK;
    g_study = Session();
    pauseDrop(0);
    return JNI_TRUE;
}

// ---------------------------------------------------------------- Pause

JF(void, Pause_1pauseStudy)(JNIEnv*, jclass) { LOCK; pauseWrite(0); }
JF(void, Pause_1pauseSelect)(JNIEnv*, jclass) { LOCK; pauseWrite(1); }
JF(void, Pause_1pauseSpell)(JNIEnv*, jclass) { LOCK; pauseWrite(2); }
JF(void, Pause_1pauseSent)(JNIEnv*, jclass) { LOCK; pauseWrite(3); }
JF(jboolean, Pause_1isStudyRestartable)(JNIEnv*, jclass) { LOCK; return pauseExists(0); }
JF(jboolean, Pause_1isSelectRestartable)(JNIEnv*, jclass) { LOCK; return pauseExists(1); }
JF(jboolean, Pause_1isSpellRestartable)(JNIEnv*, jclass) { LOCK; return pauseExists(2); }
JF(jboolean, Pause_1isSentRestartable)(JNIEnv*, jclass) { LOCK; return pauseExists(3); }
JF(jint, Pause_1restartStudy)(JNIEnv*, jclass) { LOCK; return pauseRestart(0); }
JF(jint, Pause_1restartSelect)(JNIEnv*, jclass) { LOCK; return pauseRestart(1); }
JF(jint, Pause_1restartSpell)(JNIEnv*, jclass) { LOCK; return pauseRestart(2); }
JF(jint, Pause_1restartSent)(JNIEnv*, jclass) { LOCK; return pauseRestart(3); }

JF(void, Pause_1resetPause)(JNIEnv*, jclass) {
    LOCK;
    for (int m = 0; m < 4; m++) pauseDrop(m);
}

// ---------------------------------------------------------------- Select

JF(jboolean, Select_1start)(JNIEnv*, jclass, jboolean fami, jboolean newOnly, jint date) {
    LOCK;
    return drillStart(M_SELECT, fami, newOnly, date);
}

JF(jshort, Select_1nextWord)(JNIEnv*, jclass) {
    LOCK;
    int id = nextWord(g_sel);
    g_sel.mode = rnd(2) == 1;
    return (jshort)id;
}

JF(void, Select_1ansRight)(JNIEnv*, jclass) { LOCK; drillAnswer(M_SELECT, true); }
JF(void, Select_1ansWrong)(JNIEnv*, jclass) { LOCK; drillAnswer(M_SELECT, false); }
JF(void, Select_1end)(JNIEnv*, jclass) { LOCK; g_sel = Session(); pauseDrop(1); }
JF(jboolean, Select_1getCurWordMode)(JNIEnv*, jclass) { LOCK; return g_sel.mode; }
JF(jint, Select_1getRemainNum)(JNIEnv*, jclass) { LOCK; return remain(g_sel); }

// ---------------------------------------------------------------- Spell

JF(jboolean, Spell_1start)(JNIEnv*, jclass, jboolean fami, jboolean newOnly, jint date) {
    LOCK;
    return drillStart(M_SPELL, fami, newOnly, date);
}

JF(jint, Spell_1getblanklen)(JNIEnv*, jclass) { LOCK; return g_spell.blen; }
JF(jint, Spell_1getblankpos)(JNIEnv*, jclass) { LOCK; return g_spell.bpos; }

JF(jshort, Spell_1nextWord)(JNIEnv*, jclass) {
    LOCK;
    int id = nextWord(g_spell);
    pickBlank(g_spell);
    return (jshort)id;
}

JF(void, Spell_1ansRight)(JNIEnv*, jclass) { LOCK; drillAnswer(M_SPELL, true); }
JF(void, Spell_1ansWrong)(JNIEnv*, jclass) { LOCK; drillAnswer(M_SPELL, false); }
JF(void, Spell_1end)(JNIEnv*, jclass) { LOCK; g_spell = Session(); pauseDrop(2); }
JF(jint, Spell_1getRemainNum)(JNIEnv*, jclass) { LOCK; return remain(g_spell); }

// ---------------------------------------------------------------- Sent

JF(jboolean, Sent_1start)(JNIEnv*, jclass, jboolean fami, jboolean newOnly, jint date) {
    LOCK;
    return drillStart(M_SENT, fami, newOnly, date);
}

JF(jshort, Sent_1getCurWordID)(JNIEnv*, jclass) { LOCK; return (jshort)(g_sent.on ? g_sent.cur : -1); }

// Next word with a sentence; words without one are passed over and count as done.
JF(jstring, Sent_1nextSent)(JNIEnv* env, jclass) {
    LOCK;
    int id;
    while ((id = nextWord(g_sent)) >= 0) {
        std::vector<std::string> items;
        if (validId(id))
            for (const std::string& it : split(g_words[id].f[4], '&'))
                if (!trim(it).empty()) items.push_back(it);
        if (!items.empty()) return toJ(env, items[rnd((int)items.size())]);
        markDone(M_SENT, g_sent.day, id);
    }
    return toJ(env, "");
}

JF(void, Sent_1ansRight)(JNIEnv*, jclass) { LOCK; drillAnswer(M_SENT, true); }
JF(void, Sent_1ansWrong)(JNIEnv*, jclass) { LOCK; drillAnswer(M_SENT, false); }
JF(void, Sent_1end)(JNIEnv*, jclass) { LOCK; g_sent = Session(); pauseDrop(3); }
JF(jint, Sent_1getRemainNum)(JNIEnv*, jclass) { LOCK; return remain(g_sent); }

// ---------------------------------------------------------------- Query

JF(jobject, WDB_1getWord__Ljava_lang_String_2)(JNIEnv* env, jclass, jstring text) {
    LOCK;
    int id = findWord(toU8(env, text));
    if (id < 0) return nullptr;
    return makeWord(env, env->FindClass("com/lh/see/wdb/Word"), id);
}

JF(jobject, WDB_1getWord__S)(JNIEnv* env, jclass, jshort id) {
    LOCK;
    return makeWord(env, env->FindClass("com/lh/see/wdb/Word"), id);
}

JF(jshort, WDB_1getWordId)(JNIEnv* env, jclass, jstring text) {
    LOCK;
    return (jshort)findWord(toU8(env, text));
}

JF(jobjectArray, WDB_1search)(JNIEnv* env, jclass, jstring text) {
    LOCK;
    std::string k = lower(toU8(env, text));
    std::vector<int> hits;
    for (int i = 0; !k.empty() && i < (int)g_words.size() && hits.size() < 50; i++)
        if (lower(g_words[i].f[0].substr(0, k.size())) == k) hits.push_back(i);
    jclass c = env->FindClass("com/lh/see/wdb/Word");
    jobjectArray a = env->NewObjectArray((jsize)hits.size(), c, nullptr);
    for (size_t i = 0; i < hits.size(); i++) {
        jobject o = makeWord(env, c, hits[i]);
        env->SetObjectArrayElement(a, (jsize)i, o);
        env->DeleteLocalRef(o);
    }
    return a;
}

}  // extern "C"
