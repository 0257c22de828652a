package cn.welrotia.www.emsdepot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Helpers of the screens: request text, MD5 checks, masks, view ids of the cards and photos.
 */
public class xTool {
    /**
     * Ids of the cards that InConfirmqActivity adds; below every id that aapt gives (0x7f......)
     * and the framework's (0x01......).
     */
    private static final int DYNAMIC_BASE = 0x00E00000;
    private static final int DYNAMIC_MAX = 0x10000;

    public static String getGUID() {return UUID.randomUUID().toString();}

    public static int getTimeStampUTC() {return (int)(System.currentTimeMillis()/1000);}

    /**
     * Only for values the app makes itself; typed text goes through MadeJsonStrEx.
     */
    public static String MadeJsonStr(String vcName,String vcValue,boolean vbMore) {
        return "\""+vcName+"\":\""+vcValue+"\""+(vbMore ? ",":"");
    }
    public static String MadeJsonStrEx(String vcName,String vcValue,boolean vbMore) {
        StringBuilder S=new StringBuilder();
        for(char C : vcValue.toCharArray()) {
            if(C=='"' || C=='\\') S.append('\\').append(C);
            else if(C<0x20) S.append(String.format("\\u%04x",(int)C));
            else S.append(C);
        }
        return MadeJsonStr(vcName,S.toString(),vbMore);
    }
    public static String MadeJsonInt(String vcName,int viValue,boolean vbMore) {
        return "\""+vcName+"\":"+viValue+(vbMore ? ",":"");
    }
    public static String MadeJsonBool(String vcName,boolean vbValue,boolean vbMore) {
        return "\""+vcName+"\":"+vbValue+(vbMore ? ",":"");
    }
    public static String MadeJsonDouble(String vcName,double vfValue,boolean vbMore) {
        return "\""+vcName+"\":"+vfValue+(vbMore ? ",":"");
    }

    /**
     * Opens the body and ends with a comma. cCheck lets the server tell the session's key, which
     * is never sent.
     */
    public static String MadeJsonHead(String vcRequest,int viTimeStamp,String vcGuid,String vcAccount,String vcPdaKey) {
        return "{"+MadeJsonStr("RequestName",vcRequest,true)
                +MadeJsonInt("TimeStamp",viTimeStamp,true)
                +MadeJsonStr("cUniqueMsgID",vcGuid,true)
                +MadeJsonStrEx("cUserAc",vcAccount,true)
                +MadeJsonStr("cCheck",MadeMD5(vcAccount,vcPdaKey,viTimeStamp,vcGuid),true);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String getMD5(String vcText) {
        try {
            byte[] bb=MessageDigest.getInstance("MD5").digest(vcText.getBytes(StandardCharsets.UTF_8));
            StringBuilder S=new StringBuilder();
            for(byte b : bb) S.append(String.format("%02x",b & 0xff));
            return S.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
    public static String MadeMD5(String vcAccount,String vcPassword,int viTimeStamp,String vcExtra) {
        return getMD5(vcAccount+vcPassword+viTimeStamp+vcExtra);
    }
    public static String xMadeAppID(String vcAppName,String vcGuid,int viTimeStamp) {
        return getMD5(vcAppName+vcGuid+viTimeStamp);
    }

    public static byte[] hexToBytes(String vcHex) {
        byte[] bb=new byte[vcHex.length()/2];
        for(int i=0; i<bb.length; i++) bb[i]=(byte)Integer.parseInt(vcHex.substring(2*i,2*i+2),16);
        return bb;
    }

    /**
     * The login reply's cPdaKey: hex of the key's UTF-8 bytes, each xor-ed with the character of
     * vcKey at the same place (vcKey repeats).
     */
    public static String xDecode(String vcText,String vcKey) {
        byte[] bb=hexToBytes(vcText);
        for(int i=0; i<bb.length; i++) bb[i]^=vcKey.charAt(i % vcKey.length());
        return new String(bb,StandardCharsets.UTF_8);
    }

    /**
     * '#' takes a digit, '@' a letter, any other mask character only itself; lengths must match.
     */
    public static boolean isMaskMatch(String vcText,String vcMask) {
        if(vcText==null || vcMask==null || vcText.length()!=vcMask.length()) return false;
        for(int i=0; i<vcMask.length(); i++) {
            char M=vcMask.charAt(i), C=vcText.charAt(i);
            boolean bOk=(M=='#') ? Character.isDigit(C) : (M=='@') ? Character.isLetter(C) : (M==C);
            if(!bOk) return false;
        }
        return true;
    }

    /**
     * 1 to 9 digits making a positive number, so Integer.parseInt cannot fail.
     */
    public static boolean isaID(String vcText) {
        return vcText!=null && vcText.matches("[0-9]{1,9}") && Integer.parseInt(vcText)>0;
    }

    public static String ShelfMade(String vcShelf,int viColumnB,int viColumnE,int viStoryB,int viStoryE) {
        String S=vcShelf;
        if(viColumnB>0 || viColumnE>0) S+=" 列"+viColumnB+"-"+viColumnE;
        if(viStoryB>0 || viStoryE>0) S+=" 层"+viStoryB+"-"+viStoryE;
        return S;
    }

    public static int getDynamicId(int viIndex) {return DYNAMIC_BASE+viIndex;}
    public static int getDynamicIndex(int viId) {
        return (viId>=DYNAMIC_BASE && viId<DYNAMIC_BASE+DYNAMIC_MAX) ? viId-DYNAMIC_BASE : -1;
    }

    public static String getSdCardPath() {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        return Environment.getExternalStorageDirectory().getPath();
    }
    public static boolean checkCreateDir(String vcPath) {
        File F=new File(vcPath);
        return F.isDirectory() || F.mkdirs();
    }
    public static File MadeTempFile(String vcPath) {
        File F=new File(vcPath);
        try {
            if(F.exists() && !F.delete()) return null;
            return F.createNewFile() ? F : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The photo read back from vcPath, scaled so that its longer side is at most viMaxSide; null
     * when it cannot be read.
     */
    public static Bitmap TreatTakePic(String vcPath,int viMaxSide) {
        Bitmap B=BitmapFactory.decodeFile(vcPath);
        if(B==null) return null;
        int iLong=Math.max(B.getWidth(),B.getHeight());
        if(iLong<=viMaxSide) return B;
        Bitmap S=Bitmap.createScaledBitmap(B,B.getWidth()*viMaxSide/iLong,B.getHeight()*viMaxSide/iLong,true);
        B.recycle();
        return S;
    }
    public static String bitmapToBase64(Bitmap vBitmap) {
        if(vBitmap==null) return "";
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        vBitmap.compress(Bitmap.CompressFormat.JPEG,80,out);
        return Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP);
    }
}
