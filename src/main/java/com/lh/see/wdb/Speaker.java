package com.lh.see.wdb;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.speech.tts.TextToSpeech;

import com.lh.see.utils.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/*****
 *  该类拥有一个 TextToSpeech 变量，用于合成单词的发音。
 *  如果 assets 的 wsound/ 文件夹下有该单词的 mp3，则优先播放该文件。
 *  
 *  使用时先 getInstance()，然后调用 init()；用完后调用 deinit() 释放资源。
 *****/

public class Speaker implements SoundPool.OnLoadCompleteListener {
		
	private TextToSpeech mTTSSpeaker = null;
	/**
	 * Up to 3 streams can play at once, on the music stream.
	 */
	private SoundPool mSoundFileSpeaker = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
	private Context mctx ;
	// 用于存储单词和系统分配的 soundid 的映射关系 
	private Map<String,Integer> mW2ID = new HashMap<String,Integer>();
	/**
	 * Reverse map so onLoadComplete can find the word from the sample id.
	 */
	private Map<Integer,String> mID2W = new TreeMap<Integer,String>();

	/* --------------------------------------------------------------------
	 * Singleton class
	 --------------------------------------------------------------------*/
	private static Speaker sInstance = null;
	/**
	 * Load-complete events come back to this instance, which plays the sample.
	 */
	private Speaker(){
		//---- 音频文件加载完成监听 
		mSoundFileSpeaker.setOnLoadCompleteListener(this);
	}
	public static Speaker getInstance(){
		if (sInstance == null)
			sInstance = new Speaker();
		return sInstance ;
	}
	
	/**
	 * 需要在 getInstance() 后调用，否则发音无效
	 */
	public void init(Context ctx)
	{
		mctx = ctx ;
		// The engine starts asynchronously; until onInit succeeds, speak_tts does nothing.
		mTTSSpeaker = new TextToSpeech(mctx, new TextToSpeech.OnInitListener(){
			@Override
            public void onInit(int status) {
                // 如果装载 TTS 引擎成功
                if (status == TextToSpeech.SUCCESS) {
                    // 设置使用美式英语朗读
                    mTTSSpeaker.setLanguage(Locale.US);
                } else {
                    // Setting it to null makes later TTS calls silent no-ops.
                    mTTSSpeaker = null ;
                }
            }
		});
	}
	
	/**
	 * 释放资源
	 */
	public void deinit()
	{
		// The released instance is dropped, so the next getInstance() builds a fresh one.
		if (mSoundFileSpeaker != null) mSoundFileSpeaker.release() ;
		if (mTTSSpeaker != null) mTTSSpeaker.shutdown() ;
		sInstance = null ;
	}	
	
	/**
	 * 播放单词的发音；音频文件未加载时先加载，加载完成后再播放
	 * @param word
	 */
	public void speak(String word)
	{
		// Arguments are left and right volume 1, priority 1, no loop, normal rate.
		if (mW2ID.get(word) != null)
		{
			mSoundFileSpeaker.play(mW2ID.get(word), 1, 1, 1, 0, 1);
		}
		else
		{
			// A null descriptor means no bundled mp3, so TTS is used instead.
			AssetFileDescriptor afd = getSoundFile(word) ;
			if (afd == null) {
				speak_tts(word);
				return ;
			} 
			
			// The first call for a word only starts loading; playback happens in onLoadComplete.
			int soundid = mSoundFileSpeaker.load(afd, 1) ;
			// The pool keeps its own copy of the descriptor, so this one is closed.
			Util.close(afd) ;
			// The id is recorded before loading finishes, so repeated calls do not load the file
			// again.
			mW2ID.put(word, soundid) ;
			mID2W.put(soundid, word) ;			
		}

	}
	
	/**
	 * 用 TTS 合成 word 的发音
	 * @param word
	 */
	private void speak_tts(String word)
	{
		if (mTTSSpeaker != null)
		{
			//---- 清空朗读队列后开始朗读 
			mTTSSpeaker.speak(word, TextToSpeech.QUEUE_FLUSH, null) ;
		}
	}
	
	/**
	 * 获取指定 word 的音频文件，放置规则在 /wsound 文件夹中，请勿乱改格式规
	 * @param word
	 * @return word 对应的音频文件，如果没有，则为 null
	 */
	public AssetFileDescriptor getSoundFile(String word)
	{
		AssetFileDescriptor afd = null ;
		try 
		{
			// The word is used as-is in the asset path, so case must match the file name.
			afd = mctx.getAssets().openFd("wsound/" + word + ".mp3");
		} 
		catch (Exception e){
			// A missing file lands here; the null return selects the TTS fallback.
			e.printStackTrace();
		}
		return afd ;
	}
	
	//---- methods for SoundPool.OnLoadCompleteListener 
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Status 0 is success; any other value drops the mapping so the next speak loads again.
		if (status == 0)
		{
			mSoundFileSpeaker.play(sampleId, 1, 1, 1, 0, 1);
		}
		else
		{
			//---- something error. 
			String word = mID2W.get(sampleId) ;
			mID2W.remove(sampleId) ;
			mW2ID.remove(word) ;
		}
		
	}
}
