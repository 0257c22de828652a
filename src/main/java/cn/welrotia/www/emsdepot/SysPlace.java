/*
 * Plain holder for a place record's fields, with no behavior.
 */
package cn.welrotia.www.emsdepot;

public class SysPlace {
    int iID;
    int iArea;
    String sCode;
    String sName;
    String sNameE;
    String sC2;
    String sC3;
    String sZipCode;
    int iType;
    String sScan;
}
