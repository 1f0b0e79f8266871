/*
 * Reduces many distinct strings, such as URLs, to shared shapes by replacing their variable parts
 * with a placeholder. A call first tries the manual regexes, longest pattern text first. If none
 * matches, it only collects distinct inputs until more than a threshold of them has been seen.
 * After that, it splits each string into terms and separator runs and counts terms per position
 * under a key built from the separators. It then rebuilds the string, replacing terms that are
 * numeric, rarely seen or outside the top ranks for their position. All statistics live in one
 * shared singleton and are divided down every cleaningCount calls, so they follow recent traffic.
 */
package com.taobao.eagleeye;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串收敛处理类
 * 改进特性：
 * 1.滑动窗口统计，在最近一个窗口收敛项
 * 2.支持多分隔符切分
 */
public class ConvergenceV4 {
    /**
     * One shared instance, so every caller shares the settings, the learned counts and the manual
     * patterns.
     */
    private static ConvergenceV4 INSTANCE = new ConvergenceV4();
    private ConvergenceV4() {}
    public static ConvergenceV4 getInstance() {
        return INSTANCE;
    }
    /* 分隔符集合 */
    private final Set<Character> splitterSet = new HashSet<Character>() {{
        add('/');
        add('-');
        add('_');
        add('=');
        add('.');
        add(',');
        add(':');
        add(';');
        add('?');
        add('&');
        add('$');
        add('#');
        add('~');
    }};
    /* 滑动窗口因子，每次清理时计数按 CLEAN_DIVISOR 缩减 */
    private static final int CLEAN_DIVISOR = 10;
    /* 清理后计数低于此值的 pattern / term 会被删除 */
    private static final int MIN_PATTERN_COUNT = 1;
    private static final int MIN_TERM_COUNT = 1;
    /* term 分类 level 一，窗口内 pattern 数少于 patternSizeLevelOne / 保留 term 数 20 / 收敛阈值 1 */
    private volatile int patternSizeLevelOne = 10;
    /* term 分类 level 二，窗口内 pattern 数少于 patternSizeLevelTwo / 保留 term 数 10 / 收敛阈值 5 */
    private volatile int patternSizeLevelTwo = 100;
    /* 最多保留的 pattern 数，超过这个数，不会继续统计 pattern */
    private volatile int maxPatternSize = 1024;
    /* 每个位置最多保留的 term 数，超过后新 term 不再统计 */
    private volatile int maxTermSize = 256;
    /* 已处理多少条后触发清理 */
    private volatile int cleaningCount = 10000;
    /* 超过多少不同来源（传入的 String），才会触发自动收敛 */
    private volatile int minServerSizeForAutoConvergence = 1000;
    /* 是否启用自动收敛，为 false 时，只做手工正则匹配 */
    private volatile boolean enableAutoConvergence = true;
    /* 是否启用全数字收敛，总是收敛匹配式中的纯数字项 */
    private volatile boolean convergenceAllNumber = true;
    /* 是否只收敛纯数字项 */
    private volatile boolean onlyConvergenceNumber = false;
    /* 是否启用 * 连续收敛 */
    private volatile boolean mergeStar = true;
    /* 遇到需要收敛的项时的替换变量 */
    private volatile String variable = "*";

    /* 是否正在清理统计数据 */
    private final AtomicBoolean isCleaning = new AtomicBoolean(false);
    /* 从第一次收敛处理后，总共受理了多少次（也有一部分在清理中会被丢弃） */
    private final AtomicInteger counter = new AtomicInteger(0);
    /* 是否需要启用自动收敛，超过 minServerSizeForAutoConvergence 后，会置位 */
    private volatile boolean needAutoConvergence = false;
    /* 为了判断是否超过 minServerSizeForAutoConvergence */
    private final CopyOnWriteArraySet<String> serviceSet = new CopyOnWriteArraySet<String>();
    /* 手工正则规则，代替自动统计 */
    private CopyOnWriteArrayList<Pattern> patternList = new CopyOnWriteArrayList<Pattern>();
    /* 计数统计信息 */
    private ConcurrentHashMap<String, StringPattern> stringPatternMapping =
            new ConcurrentHashMap<String, StringPattern>(maxPatternSize * 2);

    /**
     * Returns the live list; patterns added to it directly skip the null removal and length sort
     * done by setPatternList.
     */
    public CopyOnWriteArrayList<Pattern> getPatternList() {
        return patternList;
    }

    public ConvergenceV4 setPatternList(CopyOnWriteArrayList<Pattern> patternList) {
        // Stores a sorted copy without nulls, so a null or empty argument leaves an empty list and
        // turns manual matching off.
        this.patternList = sortPatternList(patternList);
        return this;
    }

    public int getMinServerSizeForAutoConvergence() {
        return minServerSizeForAutoConvergence;
    }

    /**
     * Only read before auto convergence is switched on; once needAutoConvergence is true this
     * value has no further effect.
     */
    public ConvergenceV4 setMinServerSizeForAutoConvergence(int minServerSizeForAutoConvergence) {
        this.minServerSizeForAutoConvergence = minServerSizeForAutoConvergence;
        return this;
    }

    public int getPatternSizeLevelOne() {
        return patternSizeLevelOne;
    }

    public ConvergenceV4 setPatternSizeLevelOne(int patternSizeLevelOne) {
        // If levelOne is not below levelTwo, the middle tier in needConvergent can never apply.
        this.patternSizeLevelOne = patternSizeLevelOne;
        return this;
    }

    public int getPatternSizeLevelTwo() {
        return patternSizeLevelTwo;
    }

    public ConvergenceV4 setPatternSizeLevelTwo(int patternSizeLevelTwo) {
        this.patternSizeLevelTwo = patternSizeLevelTwo;
        return this;
    }

    public boolean isEnableAutoConvergence() {
        return enableAutoConvergence;
    }

    /**
     * Turning it off leaves manual patterns in force; strings that match no pattern are returned
     * as given and are not counted.
     */
    public ConvergenceV4 setEnableAutoConvergence(boolean enableAutoConvergence) {
        this.enableAutoConvergence = enableAutoConvergence;
        return this;
    }

    public boolean isConvergenceAllNumber() {
        return convergenceAllNumber;
    }

    /**
     * When false, digit-only terms are judged by their counts like any other term.
     */
    public ConvergenceV4 setConvergenceAllNumber(boolean convergenceAllNumber) {
        this.convergenceAllNumber = convergenceAllNumber;
        return this;
    }

    public boolean isOnlyConvergenceNumber() {
        return onlyConvergenceNumber;
    }

    /**
     * When true, terms containing any non-digit character always pass through unchanged.
     */
    public void setOnlyConvergenceNumber(boolean onlyConvergenceNumber) {
        this.onlyConvergenceNumber = onlyConvergenceNumber;
    }

    public boolean isMergeStar() {
        return mergeStar;
    }

    /**
     * With it on, a run of adjacent converged terms collapses into one variable followed by the
     * separator after the first of them.
     */
    public ConvergenceV4 setMergeStar(boolean mergeStar) {
        this.mergeStar = mergeStar;
        return this;
    }

    public int getMaxPatternSize() {
        return maxPatternSize;
    }

    /**
     * Checked only when a new separator shape arrives; lowering it stops new shapes but removes no
     * existing ones.
     */
    public ConvergenceV4 setMaxPatternSize(int maxPatternSize) {
        this.maxPatternSize = maxPatternSize;
        return this;
    }

    public int getMaxTermSize() {
        return maxTermSize;
    }

    /**
     * Terms refused by this cap are absent from their position's map, so needConvergent treats
     * them as unseen.
     */
    public ConvergenceV4 setMaxTermSize(int maxTermSize) {
        this.maxTermSize = maxTermSize;
        return this;
    }

    public int getCleaningCount() {
        return cleaningCount;
    }

    /**
     * Compared with counter on every auto-convergence call, so cleanup runs about once per this
     * many calls.
     */
    public ConvergenceV4 setCleaningCount(int cleaningCount) {
        this.cleaningCount = cleaningCount;
        return this;
    }

    public String getVariable() {
        return variable;
    }

    /**
     * The same text replaces capture groups in manual matches and converged terms in merge.
     */
    public ConvergenceV4 setVariable(String variable) {
        this.variable = variable;
        return this;
    }

    /**
     * 收敛数/字母字符串
     *
     * @param string 未解析出来的数/字字符传入收敛处理
     * @param count 本次累加的计数
     * @return 收敛后返回
     */
    public String convergence(String string, int count) {
        // Blank input is returned as given and never counted.
        if (EagleEyeCoreUtils.isBlank(string)) {
            return string;
        }

        // 人工正则匹配，只要手工配置了，就直接返回
        String ret = matchManualPattern(string);
        // Any match returns here, even one from a pattern without groups, so matched strings never
        // reach the statistics.
        if (ret != null) {
            return ret;
        }

        // 是否启用自动收敛
        if (!isEnableAutoConvergence()) {
            return string;
        }

        // 尚未达到自动收敛条件时，只统计不同字符串的数量
        if (!needAutoConvergence) {
            // The string that pushes the set past the threshold is still returned unchanged;
            // convergence starts with the next call.
            updateServiceSetAndAutoConvergenceFlag(string);
            return string;
        }

        return autoConvergence(string, count);
    }

    /**
     * 收敛数/字母字符串，每次加 1 次计数
     *
     * @param string 未解析出来的数/字字符传入收敛处理
     * @return 收敛后返回
     */
    public String convergence(String string) {
        return convergence(string, 1);
    }


    /*---------------------------------------------------------内部实现----------------------------------------------------------------------*/
    private String matchManualPattern(String string) {
        if (patternList == null || patternList.isEmpty()) {
            return null;
        }

        for (Pattern pattern : patternList) {
            // matches() requires the whole string to match, not just a substring.
            Matcher matcher = pattern.matcher(string);
            if (matcher.matches()) {
                int gCount = matcher.groupCount();
                String g;
                StringBuilder converged = new StringBuilder(string.length());
                int last = 0;
                for (int i = 1; i <= gCount; i++) {
                    // Each group's own position becomes the variable. Empty and unmatched groups,
                    // and groups inside one already replaced, are skipped.
                    if ((g = matcher.group(i)) != null && g.length() > 0 && matcher.start(i) >= last) {
                        converged.append(string, last, matcher.start(i)).append(variable);
                        last = matcher.end(i);
                    }
                }

                // 每次只返回第一个匹配项
                return converged.append(string, last, string.length()).toString();
            }
        }

        return null;
    }

    private CopyOnWriteArrayList<Pattern> sortPatternList(List<Pattern> patternList) {
        CopyOnWriteArrayList<Pattern> sortedPatternList = new CopyOnWriteArrayList<Pattern>();
        if (patternList == null || patternList.isEmpty()) {
            return sortedPatternList;
        }

        // 去掉 null
        for (Pattern p : patternList) {
            if (p != null) {
                sortedPatternList.add(p);
            }
        }

        // 模式串越长的先执行，更精确
        int size = sortedPatternList.size();
        // Each pass swaps any longer pattern forward into slot i, so i ends up holding the longest
        // remaining one. For example, lengths 3, 7, 5 become 7, 3, 5 and then 7, 5, 3.
        for (int i=0; i<size; i++) {
            int maxLen = sortedPatternList.get(i).pattern().length();
            for (int j=i+1; j<size; j++) {
                if (sortedPatternList.get(j).pattern().length() > maxLen) {
                    maxLen = sortedPatternList.get(j).pattern().length();
                    Pattern tmpPattern = sortedPatternList.get(j);
                    sortedPatternList.set(j, sortedPatternList.get(i));
                    sortedPatternList.set(i, tmpPattern);
                }
            }
        }

        return sortedPatternList;
    }


    private void updateServiceSetAndAutoConvergenceFlag(String string) {
        // 统计多少不同的字符串，如果超过了最小阈值，就打开启用自动收敛的开关
        serviceSet.add(string);
        // The check is strictly greater, so with the default 1000 the 1001st distinct string sets
        // the flag. Nothing here resets the flag, so the set is not filled again.
        if (serviceSet.size() > minServerSizeForAutoConvergence) {
            needAutoConvergence = true;

            // needAutoConvergence == true 之后就可以释放 serviceSet 了
            serviceSet.clear();
        }
    }

    /*
    统计流程：
    s = A(k0,v0)A(k1,v1)...A(kn,vn)
    g_token = concat(A(ki), i)
     */
    private String autoConvergence(String string, int count) {
        // 清理数据
        updateCounterAndCleanUp();

        // 将 A(ki) 和 A(vi) 分离
        StringInfo stringInfo = split(string);

        // 统计计数
        process(stringInfo, count);

        // 开始收敛处理
        return merge(stringInfo);
    }


    private void updateCounterAndCleanUp() {
        // Only the thread that sees the counter past cleaningCount and also wins the CAS performs
        // the sweep; other threads carry on counting. ConcurrentHashMap iterators tolerate the
        // concurrent updates made meanwhile.
        if (counter.incrementAndGet() > cleaningCount && isCleaning.compareAndSet(false, true)) {
            // 更新计数数
            counter.set(0);

            Iterator<Map.Entry<String, StringPattern>> iterator1 = stringPatternMapping.entrySet().iterator();
            Map.Entry<String, StringPattern> entry1;
            StringPattern stringPattern;

            while (iterator1.hasNext()) {
                entry1 = iterator1.next();
                stringPattern = entry1.getValue();
                // Shrinking every count by CLEAN_DIVISOR makes older traffic weigh less than new
                // traffic.
                stringPattern.divide(CLEAN_DIVISOR);
                if (stringPattern.getPatternCount() < MIN_PATTERN_COUNT) {
                    // 如果 pattern 被清掉了 term 也要被清掉
                    iterator1.remove();
                } else {
                    // 处理每个 pattern 中每个 term 的计数
                    for (ConcurrentHashMap<String, Term> termMapping: stringPattern.getElemMapping().values()) {
                        // 清理每个 term 的数据
                        clearUpTermMapping(termMapping);
                    }
                }
            }

            // Releases the flag so a later window can clean again.
            isCleaning.compareAndSet(true, false);
        }
    }

    private void clearUpTermMapping(ConcurrentHashMap<String, Term> termMapping) {
        Iterator<Map.Entry<String, Term>> iterator2;
        Map.Entry<String, Term> entry2;
        Term term;
        iterator2 = termMapping.entrySet().iterator();
        while (iterator2.hasNext()) {
            entry2 = iterator2.next();
            term = entry2.getValue();
            // A term removed here counts as unseen afterwards and is converged by needConvergent
            // until it is counted again.
            term.divide(CLEAN_DIVISOR);
            if (term.getTermCount() < MIN_TERM_COUNT) {
                iterator2.remove();
            }
        }
    }


    private StringInfo split(String string) {
        List<String> termStrList = new ArrayList<String>(16);
        List<String> symbolList = new ArrayList<String>(16);

        // 先把 协议部分 找出来
        String protocol = findProtocol(string, "http://", "https://");
        if (protocol.length() > 0) {
            // 去掉协议部分
            string = string.substring(protocol.length());
        }

        // Runs of consecutive splitters form one symbol, and the text between runs forms one term,
        // so the lists alternate starting with a term. For example, "/users/123" gives terms "",
        // "users", "123", symbols "/", "/" and group token "/0/1".
        int symbolIndex = -1;
        int termIndex = 0;
        int length = string.length();
        char curChar;
        for (int i=0; i< length; i++) {
            curChar = string.charAt(i);
            if (splitterSet.contains(curChar)) {
                // A symbolIndex of -1 means the scan is inside a term; a leading splitter
                // therefore adds an empty first term.
                if (symbolIndex == -1) {
                    // symbolIndex == -1 即：当前连续符号串是以一个 termStr 结束
                    termStrList.add(string.substring(termIndex, i));

                    // 更新标志
                    symbolIndex = i;
                }
            } else {
                if (symbolIndex >= 0) {
                    // 当前连续符号串是以一个 symbolStr 结束
                    symbolList.add(string.substring(symbolIndex, i));

                    // 更新标志
                    symbolIndex = -1;
                    termIndex = i;
                }
            }
        }

        // This leaves either as many terms as symbols, when the string ends with a separator, or
        // exactly one more term.
        if (symbolIndex == -1) {
            // End with termStr
            termStrList.add(string.substring(termIndex));
        } else {
            // End with symbolStr
            symbolList.add(string.substring(symbolIndex));
        }

        return new StringInfo(protocol, termStrList, symbolList, concatSymbol(symbolList));
    }

    private String findProtocol(String string, String... protocols) {
        for (String protocol : protocols) {
            if (string.startsWith(protocol)) {
                return protocol;
            }
        }

        return "";
    }

    private String concatSymbol(List<String> symbolList) {
        StringBuilder sb = new StringBuilder(128);
        for (int i=0; i<symbolList.size(); i++) {
            // The index keeps different symbol splits apart: ["//"] gives "//0" while ["/", "/"]
            // gives "/0/1".
            sb.append(symbolList.get(i)).append(i);
        }

        return sb.toString();
    }

    private void process(StringInfo stringInfo, int count) {
        // Strings with the same separator sequence share one StringPattern, and each term position
        // gets its own term map.
        StringPattern stringPattern = stringPatternMapping.get(stringInfo.getGroupToken());
        ConcurrentHashMap<Integer, ConcurrentHashMap<String, Term>> elemMapping;
        if (stringPattern != null) {
            stringPattern.addAndGet(count);
            elemMapping = stringPattern.getElemMapping();
        } else {
            // A shape that arrives past the cap is not recorded; merge then finds no pattern and
            // rebuilds the string unchanged.
            if (stringPatternMapping.size() >= maxPatternSize) {
                return;
            }
            elemMapping = new ConcurrentHashMap<Integer, ConcurrentHashMap<String, Term>>(16);
            stringPatternMapping.put(stringInfo.getGroupToken(), new StringPattern(elemMapping, new AtomicInteger(count)));
        }

        List<String> termList = stringInfo.getTermStrList();
        ConcurrentHashMap<String, Term> termMapping;
        String termStr;
        Term term;
        for (int i = 0; i < termList.size(); i++) {
            termMapping = elemMapping.get(i);
            if (termMapping == null) {
                termMapping = new ConcurrentHashMap<String, Term>(16);
                elemMapping.put(i, termMapping);
            }

            termStr = termList.get(i);
            term = termMapping.get(termStr);
            if (term != null) {
                term.addAndGet(count);
            } else if (termMapping.size() < maxTermSize) {
                termMapping.put(termStr, new Term(termStr, new AtomicInteger(count)));
            }
        }
    }

    private String merge(StringInfo stringInfo) {
        List<String> termStrList = stringInfo.getTermStrList();
        List<String> symbolList = stringInfo.getSymbolList();
        int termSize = termStrList.size();
        String patternKey = stringInfo.getGroupToken();
        StringBuilder sb = new StringBuilder(128);
        boolean termIsMore = termSize > symbolList.size();
        sb.append(stringInfo.getProtocol());
        boolean preStar = false;
        for (int i=0; i<termSize; i++) {
            String termStr = termStrList.get(i);
            boolean isStar = needConvergent(stringPatternMapping.get(patternKey), termStr, i);
            // Skipping a star that follows a star drops both the term and the symbol after it.
            // preStar stays true, so a longer run collapses as well.
            if (!mergeStar || !isStar || !preStar) {
                preStar = isStar;
                sb.append(isStar ? variable : termStr);
                // The last term has no symbol after it when the string did not end with a
                // separator.
                if (!termIsMore || i != termSize - 1) {
                    sb.append(symbolList.get(i));
                }
            }
        }
        return sb.toString();
    }


    private boolean needConvergent(StringPattern stringPattern, String termStr, int index) {
        if (stringPattern == null) {
            return false;
        }

        ConcurrentHashMap<Integer, ConcurrentHashMap<String, Term>> elemMapping = stringPattern.getElemMapping();
        if (elemMapping == null) {
            return false;
        }

        Map<String, Term> termMapping = elemMapping.get(index);
        if (termMapping == null || EagleEyeCoreUtils.isBlank(termStr)) {
            return false;
        }


        boolean isNumberTerm = isNumber(termStr);
        if (onlyConvergenceNumber && !isNumberTerm) {
            return false;
        }

        // This numeric shortcut runs before any count lookup, so a digit-only term is replaced
        // even on its first occurrence.
        if (convergenceAllNumber && isNumberTerm) {
            return true;
        }

        // A term absent from its position's map, because of the maxTermSize cap or cleanup, is
        // treated as variable.
        Term term = termMapping.get(termStr);
        if (term == null) {
            return true;
        }

        int largerTermCount = 0;
        int curCount = term.getTermCount();
        int patternCount = stringPattern.getPatternCount();
        int topN;
        int minCount;

        // 用 patternCount 进行第一层分类
        if (patternCount < patternSizeLevelOne) {
            topN = 20;
            minCount = 1;
        } else if (patternCount < patternSizeLevelTwo) {
            topN = 10;
            minCount = 5;
        } else {
            topN = 5;
            minCount = 10;
        }

        if (curCount < minCount) {
            return true;
        }

        // 用 largerCount 进行第二层分类
        for (Term t : termMapping.values()) {
            if (t.getTermCount() > curCount) {
                largerTermCount++;
            }

            if (largerTermCount >= topN) {
                return true;
            }
        }


        return false;
    }

    private boolean isNumber(String str) {
        char ch;
        // Only ASCII '0' to '9' count, so signs, decimal points or other Unicode digits make a
        // term non-numeric.
        for (int i=0; i<str.length(); i++) {
            ch = str.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }

        return true;
    }
}
