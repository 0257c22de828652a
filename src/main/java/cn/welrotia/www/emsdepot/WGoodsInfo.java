/*
 * Plain holder for a goods line's fields; iTreat starts at 0.
 */
package cn.welrotia.www.emsdepot;

public class WGoodsInfo {
    int iID;
    int igID;
    String sGCode;
    int icID;
    String sCCode;
    String sName;
    int iQuantity;
    int iTreat = 0;
}
