/*
 * Keeps the app's process-wide state in static fields: login and station settings, masks for code
 * checks, permission bytes, scale settings, and the kind, checkpoint and Sp lists loaded at run
 * time. Loaders such as setStation, setListCheckPoint and setSp fill the state that getCheckPoint,
 * getDefaultPlace and getSpName read later. setStation must run before setListCheckPoint for the
 * station's own checkpoint to be split out. The range-checked label getters map list positions to
 * display text.
 */
package cn.welrotia.www.emsdepot;

import java.util.ArrayList;
import java.util.UUID;

public class xData {
    public static enum SysWav {ok,fail,notify,sms,chkok,stop};
    public static enum DgtWav {d0,d1,d2,d3,d4,d5,d6,d7,d8,d9,dd};
    /**
     * Scales the table entry by 8/160 with integer division, then subtracts 3. For vi 0: 5174*8 is
     * 41392, divided by 160 gives 258, so the result is 255. vi must lie in 0..10, or the array
     * access throws.
     */
    public static int DgtTime(int vi){
        int vt=(maiDgt[vi]*8/160)-3;
        return vt;
    }
    public static int[] maiDgt={5174,4398,4538,4890,5524,5756,4562,5166,4196,5192,6388};
    public static String[] maEmskind;
    public static String[] maEmskindq;
    /**
     * Copies the list, then inserts an empty string at index 0 of the caller's own list and copies
     * again. For [A, B] this gives maEmskind [A, B], count 2, and maEmskindq with a blank first
     * entry; the caller's list now holds three entries.
     */
    public static void setListEmsKind(ArrayList<String> vList) {
        maEmskind = vList.toArray(new String[vList.size()]);
        miTotalEmskind = maEmskind.length;
        vList.add(0,"");
        maEmskindq = vList.toArray(new String[vList.size()]);
    }

    private static String mcAppName = "emsUser";
    private static String mcPdaApi = "http://xxx/cgi-bin/EmsData.dll?DoPda";
    private static String mcDepot = "AAA";
    private static String mcWcid = "txxxt";
    private static String mcName = "未登入";
    private static String mcAccount = "c123456";
    private static String mcPdaKey = "YOUR_PDA_KEY";
    private static String mcStation = "xxxxxx";
    private static String mcPid="1234";
    private static String mcPhone="12345678910";
    private static String mcAddrFrom="";
    private static String mcAddrFrome="";

    private static boolean mbHasScanner=false;
    private static int miValiDate=0;
    public static byte[] mxRight=new byte[16];
    public static byte[] mxRighte=new byte[16];
    public static byte[] mxRighti=new byte[16];

    private static String MskSHELF="@##-##:##";
    private static String MskGGCODE="97871#######";
    private static String MskACCOUNT="@#####";

    /**
     * These checks pass the current mask to xTool.isMaskMatch, and the setMsk setters below can
     * replace that mask at run time.
     */
    public static boolean isSHELF(String vcShelf){
        return xTool.isMaskMatch(vcShelf,MskSHELF);
    }
    public static boolean isGGCODE(String vcShelf){
        return xTool.isMaskMatch(vcShelf,MskGGCODE);
    }
    public static boolean isACCOUNT(String vStr){
        return xTool.isMaskMatch(vStr,MskACCOUNT);
    }

    public static String getAppName() {return mcAppName;}

    public static String[] getaEmsKind() {return maEmskind;}
    public static String[] getaEmsKindq() {return maEmskindq;}


    public static String[] maItemType = {"文件","包裹","防水袋"};
    public static String[] getaItemType() {return maItemType;}
    /**
     * The range-checked getters return an empty string for a negative or too large index instead
     * of throwing.
     */
    public static String getItemType(int viPos) {
        return (viPos<0 || viPos>=maItemType.length) ? "" : maItemType[viPos];
    }

    public static String[] maPayWay = {"月结","现付","到付"};
    public static String[] getaPayWay() {return maPayWay;}
    public static String getPayWay(int viPos) {
        return (viPos<0 || viPos>=maPayWay.length) ? "" : maPayWay[viPos];
    }

    public static String[] maPayDir = { "PP","CC","COD","DP","MTH","AEM","OTH"};
    public static String[] getaPayDir() {return maPayDir;}
    public static String getPayDir(int viPos) {
        return (viPos<0 || viPos>=maPayDir.length) ? "" : maPayDir[viPos];
    }

    public static String[] maAwbState = {"打包","装货","发运"};
    public static String getAwbState(int viPos) {
        return (viPos<0 || viPos>=maAwbState.length) ? "" : maAwbState[viPos];
    }

    public static String[] maXBagState = {"装袋中","已封袋","已配载","已拆袋"};
    public static String getXBagState(int viPos) {
        return (viPos<0 || viPos>=maXBagState.length) ? "" : maXBagState[viPos];
    }

    public static String[] maRecState = {"未发送","已发送","转运中","送达","超时","扣关","地址错误","快件丢失","退件","其它异常","销毁"};
    public static String getRecState(int viPos) {
        return (viPos<0 || viPos>=maRecState.length) ? "" : maRecState[viPos];
    }

    public static String[] maExcepion = {"超时","扣关","地址错误","快件丢失","退件","其它异常","销毁"};
    public static String[] getaExcepion() {return maExcepion;}
    /**
     * Reads maExcepione, declared below, whose entries sit at the same positions as maExcepion,
     * while getaExcepion returns maExcepion itself.
     */
    public static String getExcepione(int viPos) {
        return (viPos<0 || viPos>=maExcepione.length) ? "" : maExcepione[viPos];
    }

    public static String[] maExcepione = {"Exception","Customs inspection","Address error","Lost","R.T.S.","Exception","Disposed"};


    /**
     * Below 10 gives the first label, exactly 20 and exactly 30 their own labels, and any other
     * value below 40 (10, 15 or 25) the fourth; 40 or more gives the last.
     */
    public static String getOrderState(int viState) {
        return (viState<10) ? "未审核" : (viState==20)? "拣货完成" : (viState==30)?"包装完成" : (viState<40)?"未出库" : "已出库";
    }

    public static String[] maCartState = {"未打印","已打印","拣选中","已完成"};
    public static String getCartState(int viPos) {
        return (viPos<0 || viPos>=maCartState.length) ? "" : maCartState[viPos];
    }


    public static ArrayList<CheckPoint> mListCheckPoint;
    public static String[] maCheckPoint;
    public static String[] getaCheckPoint() { return maCheckPoint; }
    /**
     * The entry whose sName equals the current station becomes moMyCheckPoint and is left out of
     * the list and names array. If several match, the last wins; if none match, moMyCheckPoint
     * keeps its earlier value.
     */
    public static void setListCheckPoint(ArrayList<CheckPoint> viList) {
        mListCheckPoint=new ArrayList<CheckPoint>();
        ArrayList<String> C=new ArrayList<String>();
        for(int i=0; i<viList.size(); i++) {
            CheckPoint S=viList.get(i);
            if(mcStation.equals(S.sName)) moMyCheckPoint=S; else {
                mListCheckPoint.add(S);
                C.add(S.sName);
            }
        }
        miTotalCheckPoint=mListCheckPoint.size();
        maCheckPoint=C.toArray(new String[C.size()]);
    }
    /**
     * Scans the first miTotalCheckPoint entries, then falls back to moMyCheckPoint, and returns
     * null when neither matches. Before setListCheckPoint runs, the count is 0, so only the own
     * checkpoint can be found.
     */
    public static CheckPoint getCheckPoint(String vcName) {
        CheckPoint S;
        for(int i=0; i<miTotalCheckPoint; i++) {
            S=mListCheckPoint.get(i);
            if(vcName.equals(S.sName)) return S;
        }
        if((moMyCheckPoint!=null) && (vcName.equals(moMyCheckPoint.sName))) S=moMyCheckPoint;else S=null;
        return S;
    }

    private static ArrayList<Integer> maSpId;
    private static ArrayList<Integer> maSpBatch;
    public  static String[] maSpName;
    public static String[] getaSpName() {return maSpName;}
    /**
     * Returns the name at the first position whose id equals vi, or an empty string. setSp must
     * have run first, since maSpId starts null.
     */
    public static String getSpName(int vi) {
        String S="";
        for(int i=0; i<maSpId.size(); i++)
            if(maSpId.get(i)==vi) {
                S=maSpName[i];
                break;
            }
        return S;
    }
    public static int getSpId(int viPos) {return (viPos<0 || viPos>=maSpId.size())? 0:maSpId.get(viPos);}
    public static int getSpBatch(int viPos) {return (viPos<0 || viPos>=maSpBatch.size())? 0:maSpBatch.get(viPos);}
    /**
     * The names are copied into a new array, but the id and batch lists are kept by reference.
     * Later changes to them show through the getters, while miTotalSp keeps the size taken here.
     */
    public static void setSp(ArrayList<String> viName,ArrayList<Integer> viId,ArrayList<Integer> viBatch) {
        maSpName=viName.toArray(new String[viName.size()]);
        maSpId=viId;
        maSpBatch=viBatch;
        miTotalSp=maSpId.size();
    }

    public static void setMskSHELF(String view) {MskSHELF=view;}
    public static String getMskSHELF() {return MskSHELF;}
    public static void setMskGGCODE(String view) {MskGGCODE=view;}
    public static String getMskGGCODE() {return MskGGCODE;}
    public static void setMskACCOUNT(String view) {MskACCOUNT=view;}
    public static String getMskACCOUNT() {return MskACCOUNT;}

    public static  boolean getHasScanner() {return mbHasScanner;}
    public static void setHasScanner(boolean vbHasScanner) {mbHasScanner=vbHasScanner;}

    public static String getPdaApi() {return mcPdaApi;}
    public static void setPdaApi(String view) {mcPdaApi =view;}
    public static int getValiDate() {return miValiDate;}
    public static void setValiDate(int view) {miValiDate =view;}

    /**
     * Builds year minus 1900 times 100 plus the zero-based month from the Date getters. The result
     * is valid only while that number is below miValiDate, so miValiDate must use the same
     * encoding; 0 or less gives false.
     */
    public static boolean isValidate() {
        boolean vbOk=false;
        if(miValiDate >0) {
            java.util.Date d=new java.util.Date(System.currentTimeMillis());
            int Day=d.getYear()*100+d.getMonth();
            vbOk=(Day<miValiDate );
        }
        return vbOk;
    }
    public static String getDepot() {return mcDepot;}
    public static void setDepot(String view) {mcDepot =view;}

    public static String getWcid() {return mcWcid;}
    public static void setWcid(String view) {mcWcid =view;}

    public static String getName() {return mcName;}
    public static void setName(String view) {mcName =view;}

    public static String getAccount() {return mcAccount;}
    public static void setAccount(String view) {mcAccount =view;}

    public static String getPid() {return mcPid;}
    public static void setPid(String view) {mcPid =view;}

    public static String getPhone() {return mcPhone;}
    public static void setPhone(String view) {mcPhone =view;}

    public static String getAddrFrom() {return mcAddrFrom;}
    public static void setAddrFrom(String view) {mcAddrFrom =view;}

    public static String getAddrFrome() {return mcAddrFrome;}
    public static void setAddrFrome(String view) {mcAddrFrome =view;}
    /**
     * getCheckPoint also finds the own checkpoint, so the station's sPlace is used when non-empty
     * and mcAddrFrom otherwise. getDefaultPlacee does the same with sPlaceE and mcAddrFrome.
     */
    public static String getDefaultPlace() {
        CheckPoint Cp=getCheckPoint(mcStation);
        return ((Cp!=null)&&(Cp.sPlace.length()>0)) ? Cp.sPlace:mcAddrFrom;
    }
    public static String getDefaultPlacee() {
        CheckPoint Cp=getCheckPoint(mcStation);
        return ((Cp!=null)&&(Cp.sPlaceE.length()>0)) ? Cp.sPlaceE:mcAddrFrome;
    }

    public static String getPdaKey() {return mcPdaKey;}
    public static void setPdaKey(String view) {mcPdaKey =view;}

    public static String getStation() {return mcStation;}
    public static void setStation(String view) {mcStation =view;}
    /**
     * Bytes past the returned length keep their earlier values, and more than 16 bytes makes
     * System.arraycopy throw. setRighte and setRighti work alike.
     */
    public static void setRight(String vcRight) {
        byte[] bb = xTool.hexToBytes(vcRight);
        System.arraycopy(bb,0,mxRight,0,bb.length);
    }
    public static void setRighte(String vcRight) {
        byte[] bb = xTool.hexToBytes(vcRight);
        System.arraycopy(bb,0,mxRighte,0,bb.length);
    }
    public static void setRighti(String vcRight) {
        byte[] bb = xTool.hexToBytes(vcRight);
        System.arraycopy(bb,0,mxRighti,0,bb.length);
    }

    public static boolean HasRightRecSend() {
        // Sign extension does not affect the mask: byte 0x25 gives 0x25 & 0x20 = 0x20, so the
        // right is present.
        int n=mxRight[4];
        return  ((n & 0x20)!=0);
    }

    public static boolean HasRightCheckScan() {
        int n=mxRight[7];
        return  ((n & 1)!=0);
    }
    public static String msScaleMac=null;
    public static int miScaleType=0;
    public static String getScaleMac() {return msScaleMac;}
    public static void setScale(String vView,int viType) {
        msScaleMac=vView;
        miScaleType=viType;
    }
    /**
     * Returns true whenever "NT," and a unit are both present, even if no number is read; fWeight
     * is then 0. The number is the text between "NT," and the unit, and iEnd points just past the
     * unit. Example: "ST,NT,  1.25kg" gives ib 3, ie 12, weight 1.25 and iEnd 14. Spaces in the
     * number are dropped first.
     */
    public static boolean parseWeight(String vIn,ScaleData viRet) {
        boolean bOk=false;
        if(vIn.contains("NT,") && (vIn.contains("kg") || vIn.contains("lb"))) {
            bOk=true;
            int ib=vIn.indexOf("NT,");
            int ie=vIn.indexOf("kg");
            // When kg is absent, or sits at index 0, the lb position is taken instead.
            if(ie<=0) ie=vIn.indexOf("lb");
            viRet.iEnd=ie+2;
            viRet.fWeight=0;
            // A unit found before NT, fails this test, so the weight stays 0 while the method
            // still returns true.
            if(ib<ie) {
                String B = vIn.substring(ib + 3, ie);
                B = B.replace(" ","");
                if(B!="")
                    try{
                        viRet.fWeight=Double.parseDouble(B);
                    }catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
            }
            // A negative reading such as -0.40 becomes 0.
            if(viRet.fWeight<0) viRet.fWeight=0;
        } else return bOk;
        return  bOk;
    }

    public static int miMaxClient=1000;

    public static CheckPoint moMyCheckPoint=null;
    public static int miTotalCheckPoint=0;

    public static  int miTotalSp=0;

    public static UUID mBluetoothUiid=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static int miTotalEmskind=0;

}
