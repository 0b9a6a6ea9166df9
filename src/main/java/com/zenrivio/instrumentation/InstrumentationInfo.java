/*
 * Holds an ordered list of key/value string pairs, a server URL and a creation time, plus the
 * database id assigned by HistoryReportDb. toBytes writes the creation time, the URL, the field
 * count and then each key and value as separate objects on an ObjectOutputStream. loadFromBytes
 * reads them back in exactly that order, so the two methods must change together. Loading appends
 * to the current fields and drops any pair whose key is "fips_code". Neither method throws:
 * toBytes returns null on failure, and loadFromBytes logs the error and keeps whatever it read
 * before the failure.
 */
package com.zenrivio.instrumentation;

import android.util.Pair;

import com.zenrivio.android.diagnostics.Log2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class InstrumentationInfo implements Serializable{
    private static final long serialVersionUID = -8094819915437337385L;
    ArrayList<Pair<String, String> > mFields = new ArrayList<Pair<String, String> >();
    String mServerUrl = null;
    long mId; // db id
    /**
     * Defaults to the construction time and is replaced by the stored time when loadFromBytes
     * succeeds.
     */
    long mTimeCreate = System.currentTimeMillis();

    public Collection<Pair<String, String> > getFields(){
        return mFields;
    }
    
    public void setId(long id){
        mId = id;
    }
    
    public void addField(String key, String value){
        mFields.add(new Pair<String, String>(key, value));
    }
    
    public void loadFromBytes(byte[] data){
        try{
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            mTimeCreate = (Long)ois.readObject();
            mServerUrl = (String)ois.readObject();
            // The count read here drives the loop, so the stream must hold that many key/value
            // pairs after it.
            int size = (Integer)ois.readObject();
            for(int i=0;i<size;i++){
                String key = (String)ois.readObject();
                String value = (String)ois.readObject();
                if (key.equals("fips_code"))
                    continue;
                mFields.add(new Pair<String, String>(key, value));
            }
            ois.close();
        }catch (Exception e) {
            Log2.warn("MMM", "Read Error", e);
        }
    }
    
    public boolean isOlderThanDays(int days){
        if (days == 0) // 0 disables the age check
            return false;
        
        long current = System.currentTimeMillis();
        // The 24L makes the product long. For days=30 it is 2,592,000,000 ms, which would overflow
        // an int (max 2,147,483,647).
        long mSec = 24L*60*60*1000*days;
        if (current - mTimeCreate > mSec)
            return true;
        else 
            return false;
    } 
    
    public byte[] toBytes(){
        // Stays null if anything below throws, because the exception is swallowed and only a
        // successful close assigns the buffer.
        byte[] buf = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try{
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(mTimeCreate);    
            oos.writeObject(mServerUrl);
            int size = mFields.size();
            oos.writeObject(size);
            for(int i=0;i<size;i++){
                Pair<String, String> field = mFields.get(i);
                oos.writeObject(field.first);
                oos.writeObject(field.second);
            }
            oos.flush();
            oos.close();
            buf = baos.toByteArray();
        }catch(Exception ex){}
        
        return buf;
    } 
    
    public long getId(){
        return mId;
    }
}
