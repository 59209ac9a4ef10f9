import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------
public final class KeyConfig {


	////////////////////////////////////////
	// KEY ACCESSORS
	private static int key0       = 0;
	/**
	 * The key codes are static, so loadKeys on any instance changes what every caller of the
	 * getters sees; 0 means unloaded or unreadable.
	 */
	private static int key1       = 0;
	private static int key2       = 0;
	private static int key3       = 0;
	private static int key4       = 0;
	private static int key5       = 0;
	private static int key6       = 0;
	private static int key7       = 0;
	private static int key8       = 0;
	private static int key9       = 0;
	private static int keyS       = 0;
	private static int keyP       = 0;
	private static int keyU       = 0;
	private static int keyD       = 0;
	private static int keyL       = 0;
	private static int keyR       = 0;
	private static int keyCentre  = 0;
	private static int softLeft   = 0;
	private static int softRight  = 0;
	private static int softCentre = 0;
	
	/**
	 * Load key values from the specified property file
	 */
	public final boolean loadKeys(String sourceFile) {
		
		// load key values
		key0      = readProperty(sourceFile, "KEY_0"      );
		// Each readProperty call opens the resource again and scans from its start.
		key1      = readProperty(sourceFile, "KEY_1"      );
		key2      = readProperty(sourceFile, "KEY_2"      );
		key3      = readProperty(sourceFile, "KEY_3"      );
		key4      = readProperty(sourceFile, "KEY_4"      );
		key5      = readProperty(sourceFile, "KEY_5"      );
		key6      = readProperty(sourceFile, "KEY_6"      );
		key7      = readProperty(sourceFile, "KEY_7"      );
		key8      = readProperty(sourceFile, "KEY_8"      );
		key9      = readProperty(sourceFile, "KEY_9"      );
		keyS      = readProperty(sourceFile, "KEY_S"      );
		keyP      = readProperty(sourceFile, "KEY_P"      );
		keyU      = readProperty(sourceFile, "KEY_U"      );
		keyD      = readProperty(sourceFile, "KEY_D"      );
		keyL      = readProperty(sourceFile, "KEY_L"      );
		keyR      = readProperty(sourceFile, "KEY_R"      );
		keyCentre = readProperty(sourceFile, "KEY_CENTRE" );
		softLeft  = readProperty(sourceFile, "SOFT_L"     );
		softRight = readProperty(sourceFile, "SOFT_R"     );
		softCentre= readProperty(sourceFile, "SOFT_C"     );
		// custom keys are read but their values are not kept
		readProperty(sourceFile, "CUSTOM_1"   );
		readProperty(sourceFile, "CUSTOM_2"   );
		readProperty(sourceFile, "CUSTOM_3"   );
		readProperty(sourceFile, "CUSTOM_4"   );
		
		// Always true; a failed key shows only as a value of 0.
		return true;
	}

	/**
	 * Reads in file as input stream and tries to get property
	 * @param sourceFile - resource path of the property file
	 * @param propertyName - name of the property to look up
	 * @return property value as integer, or 0 if it could not be read
	 */
	
	private int readProperty(String sourceFile, String propertyName){
		
		// properties must be non-null

		if( sourceFile == null){
			return 0;
		}	
			
		// input stream for reading
		InputStream stream = null;
		
		// try to read specified property
			
		try{
			int result = 0;
			boolean fileHasBeenRead = false;
			// set up input stream and read from it
			stream = this.getClass().getResourceAsStream(sourceFile);
			//   properties must exist
			if( stream == null ){
				// A missing resource gives 0, the same as a key that is not in the file.
				return 0;
			}
			// read properties until the requested one is found or the file ends
			while(fileHasBeenRead == false){
				// read property header
				String propertyHeader = readToken(stream, '=');
				// stop reading if property header is null
				if(propertyHeader == null){
					fileHasBeenRead = true;
					continue;
				}
				// if this is the property in question then read in value
				if(propertyHeader.equals(propertyName)){	
					// get property value to stop once carraiage return found
					String temp = readToken( stream, 0x000D );
					temp = temp.trim();	
					// A missing, empty or non-numeric value throws here; the catch below turns
					// that into 0.
					result = Integer.parseInt(temp);
					fileHasBeenRead = true;
					continue;
				}else{
					// remove next property value from buffer
					readToken(stream, 0x000D);
					// The value was read up to its carriage return; this extra read drops the byte
					// after it, the line feed of a CR LF line end, before the next header.
					stream.read();
				}
			}
			return result;
		}catch( Exception ex ){
			// exception occured
			System.out.println("KeyConfig.readProperty - ERROR: exception occured while loading data");
			ex.printStackTrace();
		}finally{
			// close stream
			if( stream != null ){
				try{
					stream.close();
				}catch( IOException iOEX ){
					System.out.println("KeyConfig.readProperty - ERROR: exception occured while closing input stream");
					iOEX.printStackTrace();
				}
			}
		}
		// no property of this type could be found
		return 0;
		
	}
	
	
	/**
	 * Reads rows of data from a plain text file separated by Carraige return line feeds.
	 * Array of strings containing data is passed by reference and filled with data from
	 * correct file.
	 * 
	 * @param sourceFile resource path of the file, read as a single UTF string
	 * @param data array receiving one row per carriage return
	 * @return true if the file was read, false if an argument was null or the file is missing
	 */
	public final boolean readLines( String sourceFile,
										  String[] data ) throws IOException{

		boolean dataRead = false;

		// only read when both the source and the destination are given
		if(( sourceFile != null ) && (data != null )){
			
			// set up data stream
			InputStream sourceInputStream = this.getClass().getResourceAsStream(sourceFile);
			// the file must exist
			if( sourceInputStream == null ){
				return false;
			}
			DataInputStream sourceDataStream = new DataInputStream( sourceInputStream );

			// initialise temp data
			char[] tempData = new char[2048];
			int tempDataIndex = 0;
			int rowIndex = 0;
			boolean stillReading = true;
			char currentChar;
			
			// read data string
			String temp = sourceDataStream.readUTF();
			int tempCurrentIndex = 0;
			// an empty string holds no rows
			stillReading = temp.length() > 0;
			
			// step through each charater of temp
			while(stillReading == true){
				
				// detect line feed or end of line character
				if((( currentChar = temp.charAt(tempCurrentIndex++)) == 0x000a) || (currentChar == 0x000d)){
					
					// keep line feeds in the row data
					if( currentChar == 0x000a ){
						// A line feed is kept, so with CR LF line ends every row after the first
						// starts with it.
						tempData[tempDataIndex++] = currentChar;
					}else if( currentChar == 0x000d ){
						// save temp data in current row
						data[rowIndex++] = new String(tempData, 0, tempDataIndex);
						tempDataIndex = 0;
					}
				}else{
					
					// no end of line mark or line feed so save current character
					tempData[tempDataIndex++] = currentChar;
					
				}
				// test to see if still reading
				if (tempCurrentIndex >= temp.length()){
					stillReading = false;
				}
				
			}
			
			sourceDataStream.close();
			
			dataRead = true;
		}
		return dataRead;
		
	}
	
	//---------------------------------------------------------------------------
	public final static int getKey0(){
		return key0;
	}
	public final static int getKey1(){
		return key1;
	}
	public final static int getKey2(){
		return key2;
	}
	public final static int getKey3(){
		return key3;
	}
	public final static int getKey4(){
		return key4;
	}
	public final static int getKey5(){
		return key5;
	}
	public final static int getKey6(){
		return key6;
	}
	public final static int getKey7(){
		return key7;
	}
	public final static int getKey8(){
		return key8;
	}
	public final static int getKey9(){
		return key9;
	}
	public final static int getKeyS(){
		return keyS;
	}
	public final static int getKeyP(){
		return keyP;
	}
	public final static int getKeyU(){
		return keyU;
	}
	public final static int getKeyD(){
		return keyD;
	}
	public final static int getKeyL(){
		return keyL;
	}
	public final static int getKeyR(){
		return keyR;
	}
	public final static int getKeyCentre(){
		return keyCentre;
	}
	public final static int getSoftLeft(){
		return softLeft;
	}
	public final static int getSoftRight(){
		return softRight;
	}
	public final static int getSoftCentre(){
		return softCentre;
	}
	
	/**
	 * Skips blank lines, then reads bytes from the stream until the terminator, a carriage return or the end of the stream.
	 * @param desiredTerminator byte value that ends the token
	 * @return the token read, or null if nothing was read
	 */
	private static String readToken(InputStream s,
													int desiredTerminator )
	{
		try{
			
			StringBuffer token = new StringBuffer();
			int i = s.read();
			
			while(true){
				
				// The terminator is tested before blank lines are skipped, so an empty value
				// before a carriage return comes back as an empty string, not null.
				if( i == desiredTerminator ){
					return token.toString();
				}else if( (token.length() == 0) && ((i == 0x000D) || (i == 0x000A)) ){
					// skip blank lines before the token
					i = s.read();
				}else if( (i == -1) || (i == 0x000D) ){
					// returns -1 if end of file reached
					// returns 13 if carraige return reached
					break;
				}else{
					
					// A byte above 0xC2 is read as the lead of a two-byte sequence and replaced by
					// the next byte plus 64, e.g. 0xC3 0xA9 gives 0xA9 + 64 = 0xE9.
					if( i > 0xc2 ){
						// two byte character: use the next byte offset by 64
						i = s.read();
						i += 64;
					}
					token.append( (char)i );
					i = s.read();
				}
			}
			
			// return any partial token read before the end of the stream or a carriage return
			if( token.length() > 0 ){
				// A token cut off by the end of the stream is still returned.
				return token.toString();
			}
			
		}catch( java.io.IOException eX ){
			eX.printStackTrace();
		}

		return null;
	}
	
}//-EoC KeyConfig
