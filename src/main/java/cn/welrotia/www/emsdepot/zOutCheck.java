/*
 * Tracks the checking of one order's items. SetBase stores the order fields and clears six
 * parallel item lists, AddItem appends an item with a count of 0, and SetCheck adds scanned
 * amounts to the counts.
 */
package cn.welrotia.www.emsdepot;

import java.util.ArrayList;

public class zOutCheck
{
    int ioID=0;
    String sNum,sNo,sAccount,sUnitName;
    ArrayList<String> asGoods=new ArrayList<String>();
    ArrayList<String> asgCode=new ArrayList<String>();
    ArrayList<String> ascCode=new ArrayList<String>();
    ArrayList<String> asShelf=new ArrayList<String>();
    ArrayList<Integer> aiQuantity=new ArrayList<Integer>();
    ArrayList<Integer> aiCheck=new ArrayList<Integer>();
    void SetBase(int vioID,String vsNum,String vsNo,String vsAccount,String vsUnitName) {
        ioID=vioID;
        sNum=vsNum;
        sNo=vsNo;
        sAccount=vsAccount;
        sUnitName=vsUnitName;
        asGoods.clear();
        asgCode.clear();
        ascCode.clear();
        asShelf.clear();
        aiQuantity.clear();
        aiCheck.clear();
    }
    void AddItem(String vsGoods,String vsgCode,String vscCode,String vsShelf,int viQuantity) {
        asGoods.add(vsGoods);
        asgCode.add(vsgCode);
        ascCode.add(vscCode);
        asShelf.add(vsShelf);
        aiQuantity.add(viQuantity);
        aiCheck.add(0);
    }
    /**
     * Matches the first item by gCode or cCode and adds viValue to its count. It returns 0 at the
     * full quantity, the new count otherwise, or -1 if nothing matches. With quantity 3 and count
     * 1, adding 2 gives 0 and adding 1 gives 2.
     */
    int SetCheck(String vCode,int viValue) {
        int iRet=-1;
        for(int i=0; i<asgCode.size(); i++)
            if(asgCode.get(i).equals(vCode)) {
                viValue+= aiCheck.get(i);
                aiCheck.set(i,viValue);
                iRet=(viValue==aiQuantity.get(i))? 0:viValue;
                break;
            } else if(ascCode.get(i).equals(vCode)) {
                viValue+= aiCheck.get(i);
                aiCheck.set(i,viValue);
                iRet=(viValue==aiQuantity.get(i))? 0:viValue;
                break;
            };
        return iRet;
    }
    void ResetCheck() {for(int i=0; i<aiCheck.size(); i++) aiCheck.set(i,0);}
}
