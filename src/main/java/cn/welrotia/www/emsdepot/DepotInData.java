package cn.welrotia.www.emsdepot;

public class DepotInData {
    int iID;            //序号
    int iViewID;
    int igID;           //货品
    int icID;           //客商
    String sRNo;
    int iQuantity;     //数量
    String sShelf;      //仓位编号
    String sMemo;
}
