/*
 * Wraps a Tokyo Cabinet hash database handle, which must be set before use along with the file
 * path and logger. Tuning values are kept as strings and parsed only when the file is opened.
 * Every data method goes through db(), which opens the file on first use, so calling init
 * explicitly is optional.
 */
package com.mividor.adsvc.common.util;

import tokyocabinet.HDB;

public class TokyoCabinetTCH{
	private Integer apow = -1;
	private Integer fpow = -1;
	private Integer opts = 3;
	private HDB tokyoCabinet;
	private String tch_file;
	private TLogInterface tLog;
	
	private String bnum = "10000";
	private String xmsiz = "10000";
	private String cache = "10000";
	
	public void setTokyoCabinet(HDB tokyoCabinet){
		this.tokyoCabinet = tokyoCabinet;
	}
	
	public void setTch_file(String tch_file){
		this.tch_file = tch_file;
	}
	
	public void setTLog(TLogInterface tLog){
		this.tLog = tLog;
	}
	
	private boolean isInitialized = false;

	
	public void setBnum(String bnum)
	{
		this.bnum = bnum;
	}

	public void setXmsiz(String xmsiz)
	{
		this.xmsiz = xmsiz;
	}

	public void setCache(String cache)
	{
		this.cache = cache;
	}

	public void init(){
		init(7);
	}
	
	/**
	 * Tuning runs before open, so a non-numeric bnum, xmsiz or cache throws NumberFormatException
	 * here. A failed open is logged as critical and rethrown, leaving the wrapper uninitialized.
	 */
	public void init(int dbMode){		
		tokyoCabinet.tune(Long.parseLong(bnum), apow, fpow, opts);
		tokyoCabinet.optimize(Long.parseLong(bnum), apow, fpow, opts);
		tokyoCabinet.setxmsiz(Long.parseLong(xmsiz));
		tokyoCabinet.setcache(Integer.parseInt(cache));
		
		if (! tokyoCabinet.open(tch_file, dbMode)){
			String error =  "Unable to open tch file: " + tch_file +
					" "+ tokyoCabinet.errmsg() + " " + tokyoCabinet.ecode();
			tLog.logCrit(error);
			throw new RuntimeException(error);
		}
		isInitialized = true;
		System.out.println("finished open");
	}
	
	/**
	 * Keys are turned into bytes with the platform default charset, as in get and list.
	 */
	public void put(String key, byte[] payload)
	{
		db().put(key.getBytes(), payload);
	}
	
	public void cleanup(){
		db().close();
		isInitialized = false;
	}

	public void beingTransaction()
	{
		db().tranbegin();
	}
	
	public void commitTransaction()
	{
		db().trancommit();
	}
	
	public void abortTransaction()
	{
		db().tranabort();
	}

	public byte[] get(String key)
	{
		return db().get(key.getBytes());
	}


	/**
	 * Reopens with the mode used by init(), so a mode passed to an earlier init(int) is not reused
	 * after cleanup.
	 */
	private HDB db()
	{
		if (!this.isInitialized)
            init();     
		        
		return tokyoCabinet;
	}

	public boolean isIntialized() 
	{
		return isInitialized;
	}

	/**
	 * Passes every non-null value in the database to the visitor.
	 * @param ttVisitor 
	 */
	public void list(TTVisitor ttVisitor) 
	{
		db().iterinit();
		String key;
		while ((key = db().iternext2()) != null) 
		{
			byte[] value = db().get(key.getBytes());
			if (value != null)
			{
				ttVisitor.visit(value);
			}
		}
	}

	/**
	 * Uses the handle directly, so unlike the other data methods it does not open the database
	 * first.
	 */
	public void deleteDB() 
	{
		tokyoCabinet.vanish();
	}
	
	public boolean iterinit()
	{
		return db().iterinit();
	}
	
	public Object iternext()
	{
		return db().iternext();
	}
	
	public String iternext2()
	{
		return db().iternext2();
	}

}
