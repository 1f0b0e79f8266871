/*
 * Holds a protocol, two string lists and a group token, set once in the constructor and only read
 * afterwards; the lists are kept as the same references the caller passed in.
 */
package com.taobao.eagleeye;

import java.util.List;

class StringInfo {
    private String       protocol;
    private List<String> termStrList;
    private List<String> symbolList;
    private String       groupToken;

    public StringInfo(String protocol, List<String> termStrList, List<String> symbolList,
                      String groupToken) {
        super();
        this.protocol = protocol;
        this.termStrList = termStrList;
        this.symbolList = symbolList;
        this.groupToken = groupToken;
    }

    public String getProtocol() {
        return protocol;
    }

    public List<String> getTermStrList() {
        return termStrList;
    }

    public List<String> getSymbolList() {
        return symbolList;
    }

    public String getGroupToken() {
        return groupToken;
    }

}
