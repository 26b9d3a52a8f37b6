/*
 * Exports the stored records to an Excel workbook written to a caller-supplied stream, with one
 * sheet per non-empty table. export builds an Export, whose start fills up to five sheets in a
 * fixed order and then writes and closes the workbook. The result is one of the int codes below.
 * Each sheet builder reads its table through a DBController cursor and writes a yellow header row,
 * then one row per record. Most stored fields are passed through Crypt.decrypt before being
 * written. The sheet builders share the workbook, the next sheet index and the flag that records
 * whether any sheet was added.
 */
package mypass.utilities;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import mypass.controller.R;
import mypass.datasource.DBController;
import mypass.utilities.crypt.Crypt;

public class ExportToExcel {
	
	/**
	 * Result codes returned by export; callers compare against these values rather than catching
	 * exceptions.
	 */
	public static final int CREATED = 1;
	public static final int EXCEPTION = 2;
	public static final int NOTHING = 3;
	public static final int NO_SDCARD = 4;
	
	/**
	 * Runs the whole export and maps the outcome to a result code. An IOException thrown while
	 * creating the workbook yields EXCEPTION. The stream is closed here whatever the outcome, so
	 * callers must not reuse it afterwards.
	 */
	public static int export(Context context, OutputStream os){
		// Preset to EXCEPTION so the code is already set if the constructor throws before start
		// runs.
		int state = EXCEPTION;
		try
		{
			state = new Export(context, os).start();
		} 
		catch (IOException e)
		{
			state = EXCEPTION;
		} finally {
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return state;
	}
	
	/**
	 * Holds the workbook for one export run. It is built around a single stream, and start is
	 * meant to be called once, since it closes the workbook.
	 */
	private static class Export{
		
		private static final String TAG = ExportToExcel.class.getName();
		
		private final WritableWorkbook workbook;
		private final Context context;
		/**
		 * Index at which the next sheet is inserted. It is incremented after each sheet is
		 * created, so sheets appear in call order with no gaps. For example, if the accounts table
		 * is empty, the bank sheet gets index 0 and the computer sheet gets index 1.
		 */
		private int sheetNumber = 0;
		/**
		 * Set whenever a sheet is added; while it stays false start() returns NOTHING.
		 */
		private boolean created = false;
		
		/**
		 * Costruttore
		 * 
		 * @param context contesto activity
		 * @param os {@link OutputStream}
		 * @throws IOException se IO error
		 */
		public Export(Context context, OutputStream os) throws IOException{
			this.context = context;
			// The workbook is created eagerly in the constructor, so an IOException here reaches
			// export, which turns it into EXCEPTION.
			workbook = createWorkBookOutputStream(os);
		}
		
		/**
		 * Resolves a string resource id to its text for sheet names and header labels.
		 */
		private static String getName(Context context, int name){
			return context.getString(name);
		}
		
		private WritableWorkbook createWorkBookOutputStream(OutputStream os) throws IOException{
			final WorkbookSettings ws = new WorkbookSettings();
			// The workbook uses a fixed locale instead of the device default, so the output does
			// not vary with device settings.
			ws.setLocale(new Locale("en", "EN"));
			return Workbook.createWorkbook(os, ws);
		}
		
		/**
		 * Crea il workbook, 
		 * i vari sheet (uno o nessuno per categoria)
		 * e li riempe con gli account
		 * 
		 */
		public int start(){
			// NOTHING when no sheet was created, else stays EXCEPTION unless writing succeeds;
			// NO_SDCARD is never returned from here, and a WriteException inside a sheet builder
			// only drops that sheet, it does not change this result.
			int res = EXCEPTION;
			// These calls run in this order, and each non-empty table takes the next sheet index.
			// The resulting tab order is accounts, bank, computer, others, notes, minus any empty
			// tables.
			createAccounts(0); // sheet ACCOUNTS
			createBank(); // sheet BANK
			createAccounts(1); // sheet COMPUTER
			createAccounts(2); // sheet OTHERS
			createAccounts(3); // sheet NOTES
			if(!created) return NOTHING; // no sheet: jxl cannot write an empty workbook
			try {
				// Close sits in a finally so the workbook is closed even when write throws. An
				// exception from either call skips the assignment below and leaves res at
				// EXCEPTION.
				try {
					workbook.write();
				} finally {
					if(workbook!=null){
						workbook.close();
					}
				}
				res = CREATED;
			} catch (WriteException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return res;
		}
		
		/**
		 * sheetType 0, 1 and 2 select the accounts, computer and others tables, and any other
		 * value selects the notes table. Column 1 holds the note for type 3 and the password
		 * otherwise. Only WriteException is caught here. Anything else thrown by the cursor or by
		 * decrypt leaves the method once the finally has closed the cursor.
		 */
		private void createAccounts(int sheetType){
			WritableSheet sheet = null;
			Cursor cursor = null; 
			try {
				DBController db = DBController.getInstance(context);
				if(sheetType == 0){
					cursor = db.getAccounts("accounts_table");
					// An empty table returns before any sheet is created, so created and
					// sheetNumber stay unchanged. The finally still closes the cursor.
					if(cursor.getCount()==0){
						return;
					}
					sheet = workbook.createSheet(getName(context, R.string.accounts), 
							sheetNumber);
				} else if(sheetType == 1){
					cursor = db.getAccounts("computer_table");
					if(cursor.getCount()==0){
						return;
					}
					sheet = workbook.createSheet(getName(context, R.string.computer), 
							sheetNumber);
				} else if(sheetType == 2){
					cursor = db.getAccounts("others_table");
					if(cursor.getCount()==0){
						return;
					}
					sheet = workbook.createSheet(getName(context, R.string.others), 
							sheetNumber);
				} else {
					cursor = db.getAccounts("notes_table");
					if(cursor.getCount()==0){
						return;
					}
					sheet = workbook.createSheet(getName(context, R.string.notes), 
							sheetNumber);
				}
				// Marks the workbook as non-empty and reserves this index before any cell is
				// written. A WriteException further down therefore leaves this sheet in the
				// workbook, holding only the rows written so far.
				if(sheet!=null){
					created = true;
					sheetNumber++;
					// A single yellow format instance is shared by all twelve header cells,
					// columns 0 to 11.
					WritableCellFormat cf = new WritableCellFormat();
					cf.setBackground(Colour.YELLOW);
					
					// Headers
					Label title = new Label(0, 0, getName(context, 
							R.string.title));
					title.setCellFormat(cf);
					Label passOrNote;
					if(sheetType==3){
						passOrNote = new Label(1, 0, getName(context, 
								R.string.note));
					} else {
						passOrNote = new Label(1, 0, getName(context, 
								R.string.password));
					}
					passOrNote.setCellFormat(cf);
					Label username = new Label(2, 0, getName(context, 
							R.string.username));
					username.setCellFormat(cf);
					Label email = new Label(3, 0, getName(context, 
							R.string.email));
					email.setCellFormat(cf);
					Label website = new Label(4, 0, getName(context, 
							R.string.website));
					website.setCellFormat(cf);
					Label desc = new Label(5, 0, getName(context, 
							R.string.description));
					desc.setCellFormat(cf);
					
					// These three headers and the three name headers below are fixed English text,
					// unlike the resource-based headers above.
					Label field1 = new Label(6, 0, "Field 1");
					field1.setCellFormat(cf);
					Label field2 = new Label(7, 0, "Field 2");
					field2.setCellFormat(cf);
					Label field3 = new Label(8, 0, "Field 3");
					field3.setCellFormat(cf);
					
					Label fieldName1 = new Label(9, 0, "Field 1 name");
					fieldName1.setCellFormat(cf);
					Label fieldName2 = new Label(10, 0, "Field 2 name");
					fieldName2.setCellFormat(cf);
					Label fieldName3 = new Label(11, 0, "Field 3 name");
					fieldName3.setCellFormat(cf);
					
					sheet.addCell(title);
					// Each of the twelve columns gets a width of 20 characters, set as its header
					// is added.
					sheet.setColumnView(0, 20);
					sheet.addCell(passOrNote);
					sheet.setColumnView(1, 20);
					sheet.addCell(username);
					sheet.setColumnView(2, 20);
					sheet.addCell(email);
					sheet.setColumnView(3, 20);
					sheet.addCell(website);
					sheet.setColumnView(4, 20);
					sheet.addCell(desc);
					sheet.setColumnView(5, 20);
					sheet.addCell(field1);
					sheet.setColumnView(6, 20);
					sheet.addCell(field2);
					sheet.setColumnView(7, 20);
					sheet.addCell(field3);
					sheet.setColumnView(8, 20);
					sheet.addCell(fieldName1);
					sheet.setColumnView(9, 20);
					sheet.addCell(fieldName2);
					sheet.setColumnView(10, 20);
					sheet.addCell(fieldName3);
					sheet.setColumnView(11, 20);
					
					String passOrNoteColumn = "";
					// The body reads the row the cursor is on before advancing, so it needs the
					// cursor on a valid row at entry. The loop ends when moveToNext returns false
					// after the last row.
					do{
						// Cursor position p is written to sheet row p+1, which keeps row 0 for the
						// headers. For example, cursor position 0 lands on sheet row 1.
						int position = cursor.getPosition()+1;
						// Notes rows read the note column, and every other type reads password.
						// Both go to column 1 and are decrypted the same way.
						if(sheetType==3){
							passOrNoteColumn = cursor.getString(cursor
									.getColumnIndex("note"));
						} else {
							passOrNoteColumn = cursor.getString(cursor
									.getColumnIndex("password"));
						}
						
						String titleColumn = cursor.getString(cursor.
								getColumnIndex("title"));
						String usernameColumn = cursor.getString(cursor
								.getColumnIndex("username"));
						String emailColumn = cursor.getString(cursor.
								getColumnIndex("email"));
						String websiteColumn = cursor.getString(cursor
								.getColumnIndex("website"));
						String descColumn = cursor.getString(cursor.
								getColumnIndex("description"));
						String field1Column = cursor.getString(cursor
								.getColumnIndex("field1"));
						String field2Column = cursor.getString(cursor
								.getColumnIndex("field2"));
						String field3Column = cursor.getString(cursor
								.getColumnIndex("field3"));
						String fieldName1Column = cursor.getString(cursor
								.getColumnIndex("fieldname1"));
						String fieldName2Column = cursor.getString(cursor
								.getColumnIndex("fieldname2"));
						String fieldName3Column = cursor.getString(cursor
								.getColumnIndex("fieldname3"));
						
						// Title, website and the three field names are written as stored. Password
						// or note, username, email, description and the three field values are
						// passed through Crypt.decrypt first.
						Label titleRes = new Label(0, position, titleColumn);
						sheet.addCell(titleRes);
						String passOrNoteDec = Crypt.decrypt(passOrNoteColumn);
						Label passOrNoteRes = new Label(1, position, passOrNoteDec);
						sheet.addCell(passOrNoteRes);
						String usernameDec = Crypt.decrypt(usernameColumn);
						Label usernameRes = new Label(2, position, usernameDec);
						sheet.addCell(usernameRes);
						String emailDec = Crypt.decrypt(emailColumn);
						Label emailRes = new Label(3, position, emailDec);
						sheet.addCell(emailRes);
						Label websiteRes = new Label(4, position, websiteColumn);
						sheet.addCell(websiteRes);
						String descDec = Crypt.decrypt(descColumn);
						Label descRes = new Label(5, position, descDec);
						sheet.addCell(descRes);
						String field1ColumnDec = Crypt.decrypt(field1Column);
						Label field1Res = new Label(6, position, field1ColumnDec);
						sheet.addCell(field1Res);
						String field2ColumnDec = Crypt.decrypt(field2Column);
						Label field2Res = new Label(7, position, field2ColumnDec);
						sheet.addCell(field2Res);
						String field3ColumnDec = Crypt.decrypt(field3Column);
						Label field3Res = new Label(8, position, field3ColumnDec);
						sheet.addCell(field3Res);
						Label field1NameRes = new Label(9, position, fieldName1Column);
						sheet.addCell(field1NameRes);
						Label field2NameRes = new Label(10, position, fieldName2Column);
						sheet.addCell(field2NameRes);
						Label field3NameRes = new Label(11, position, fieldName3Column);
						sheet.addCell(field3NameRes);
					} while(cursor.moveToNext());
				}
			} catch (WriteException e) {
				e.printStackTrace();
			} finally {
				if(cursor!=null){
					cursor.close();
				}
			}
			
		}
		
		/**
		 * Builds the bank sheet, which has 17 columns (0 to 16) instead of 12, from the banking
		 * table. It follows the same empty-table return, index reservation, header row and
		 * cursor-driven row loop as createAccounts.
		 */
		private void createBank(){
			Cursor cursor = null; 
			try {
				DBController db = DBController.getInstance(context);
				cursor = db.getAccounts("banking_table");
				// No rows means no bank sheet. The cursor is still closed in the finally, and
				// later sheets keep the current index.
				if(cursor.getCount()==0){
					return;
				}
				WritableSheet sheet = workbook.createSheet(getName(context, 
					R.string.banking), sheetNumber);
				// Setting created and advancing sheetNumber here happens before any cell is
				// written, as in createAccounts. A WriteException below therefore keeps a
				// partially filled bank sheet.
				if(sheet!=null){
					created = true;
					sheetNumber++;
					WritableCellFormat cf = new WritableCellFormat();
					cf.setBackground(Colour.YELLOW);
					
					// Column layout is title, username, card number, PIN, safety code, IBAN,
					// SWIFT, BIC, email, website and description. After those come three field
					// values and three field names.
					Label title = new Label(0, 0, getName(context, 
							R.string.title));
					title.setCellFormat(cf);
					Label username = new Label(1, 0, getName(context, 
							R.string.username));
					username.setCellFormat(cf);
					Label cardNumber = new Label(2, 0, getName(context, 
							R.string.credit_card_number));
					cardNumber.setCellFormat(cf);
					Label pincode = new Label(3, 0, getName(context, 
							R.string.credit_card_pin));
					pincode.setCellFormat(cf);
					Label safetyCode = new Label(4, 0, getName(context, 
							R.string.credit_card_safety_code));
					safetyCode.setCellFormat(cf);
					Label iban = new Label(5, 0, getName(context, 
							R.string.credit_card_iban));
					iban.setCellFormat(cf);
					Label swift = new Label(6, 0, getName(context, 
							R.string.credit_card_swift));
					swift.setCellFormat(cf);
					Label bic = new Label(7, 0, getName(context, 
							R.string.credit_card_bic));
					bic.setCellFormat(cf);
					Label email = new Label(8, 0, getName(context, 
							R.string.email));
					email.setCellFormat(cf);
					Label website = new Label(9, 0, getName(context, 
							R.string.website));
					website.setCellFormat(cf);
					Label desc = new Label(10, 0, getName(context, 
							R.string.description));
					desc.setCellFormat(cf);
					
					Label field1 = new Label(11, 0, "Field 1");
					field1.setCellFormat(cf);
					Label field2 = new Label(12, 0, "Field 2");
					field2.setCellFormat(cf);
					Label field3 = new Label(13, 0, "Field 3");
					field3.setCellFormat(cf);
					
					Label fieldName1 = new Label(14, 0, "Field 1 name");
					fieldName1.setCellFormat(cf);
					Label fieldName2 = new Label(15, 0, "Field 2 name");
					fieldName2.setCellFormat(cf);
					Label fieldName3 = new Label(16, 0, "Field 3 name");
					fieldName3.setCellFormat(cf);
					
					// Every bank column gets a width of 20 characters, set alongside its header.
					sheet.addCell(title);
					sheet.setColumnView(0, 20);
					sheet.addCell(username);
					sheet.setColumnView(1, 20);
					sheet.addCell(cardNumber);
					sheet.setColumnView(2, 20);
					sheet.addCell(pincode);
					sheet.setColumnView(3, 20);
					sheet.addCell(safetyCode);
					sheet.setColumnView(4, 20);
					sheet.addCell(iban);
					sheet.setColumnView(5, 20);
					sheet.addCell(swift);
					sheet.setColumnView(6, 20);
					sheet.addCell(bic);
					sheet.setColumnView(7, 20);
					sheet.addCell(email);
					sheet.setColumnView(8, 20);
					sheet.addCell(website);
					sheet.setColumnView(9, 20);
					sheet.addCell(desc);
					sheet.setColumnView(10, 20);
					sheet.addCell(field1);
					sheet.setColumnView(11, 20);
					sheet.addCell(field2);
					sheet.setColumnView(12, 20);
					sheet.addCell(field3);
					sheet.setColumnView(13, 20);
					sheet.addCell(fieldName1);
					sheet.setColumnView(14, 20);
					sheet.addCell(fieldName2);
					sheet.setColumnView(15, 20);
					sheet.addCell(fieldName3);
					sheet.setColumnView(16, 20);
					
					// The columns are read by name from the banking table. This loop needs the
					// cursor on a row at entry, just like the loop in createAccounts.
					do{
						String titleColumn = cursor.getString(cursor.
								getColumnIndex("title"));
						String pincodeColumn = cursor.getString(cursor.
								getColumnIndex("pin"));
						String usernameColumn = cursor.getString(cursor.
								getColumnIndex("username"));
						String emailColumn = cursor.getString(cursor.
								getColumnIndex("email"));
						String websiteColumn = cursor.getString(cursor
								.getColumnIndex("website"));
						String descColumn = cursor.getString(cursor.
								getColumnIndex("description"));
						String safetyCodeColumn = cursor.getString(cursor
								.getColumnIndex("safety_code"));
						String ibanColumn = cursor.getString(cursor.
								getColumnIndex("iban"));
						String swiftColumn = cursor.getString(cursor
								.getColumnIndex("swift"));
						String bicColumn = cursor.getString(cursor.
								getColumnIndex("bic"));
						String cardNumberColumn = cursor.getString(cursor
								.getColumnIndex("card_number"));
						
						String field1Column = cursor.getString(cursor
								.getColumnIndex("field1"));
						String field2Column = cursor.getString(cursor
								.getColumnIndex("field2"));
						String field3Column = cursor.getString(cursor
								.getColumnIndex("field3"));
						String fieldName1Column = cursor.getString(cursor
								.getColumnIndex("fieldname1"));
						String fieldName2Column = cursor.getString(cursor
								.getColumnIndex("fieldname2"));
						String fieldName3Column = cursor.getString(cursor
								.getColumnIndex("fieldname3"));
						
						// Same row mapping as in createAccounts: cursor position p goes to sheet
						// row p+1, so position 2 writes sheet row 3.
						int position = cursor.getPosition()+1;
						
						Label titleRes = new Label(0, position, titleColumn);
						sheet.addCell(titleRes);
						
						// Username, card number, PIN, safety code, IBAN, email, description and
						// the three field values are decrypted. Title, SWIFT, BIC, website and the
						// field names are written as stored.
						String usernameDec = Crypt.decrypt(usernameColumn);
						Label usernameRes = new Label(1, position, usernameDec);
						sheet.addCell(usernameRes);
						String cardNumberDec = Crypt.decrypt(cardNumberColumn);
						Label cardNumberRes = new Label(2, position, cardNumberDec);
						sheet.addCell(cardNumberRes);
						String pinDec = Crypt.decrypt(pincodeColumn);
						Label pincodeRes = new Label(3, position, pinDec);
						sheet.addCell(pincodeRes);
						String safetyCodeDec = Crypt.decrypt(safetyCodeColumn);
						Label safetyCodeRes = new Label(4, position, safetyCodeDec);
						sheet.addCell(safetyCodeRes);
						String ibanDec = Crypt.decrypt(ibanColumn);
						Label ibanRes = new Label(5, position, ibanDec);
						sheet.addCell(ibanRes);
						Label swiftRes = new Label(6, position, swiftColumn);
						sheet.addCell(swiftRes);
						Label bicRes = new Label(7, position, bicColumn);
						sheet.addCell(bicRes);
						String emailDec = Crypt.decrypt(emailColumn);
						Label emailRes = new Label(8, position, emailDec);
						sheet.addCell(emailRes);
						Label websiteRes = new Label(9, position, websiteColumn);
						sheet.addCell(websiteRes);
						String descDec = Crypt.decrypt(descColumn);
						Label descRes = new Label(10, position, descDec);
						sheet.addCell(descRes);
						
						String field1ColumnDec = Crypt.decrypt(field1Column);
						Label field1Res = new Label(11, position, field1ColumnDec);
						sheet.addCell(field1Res);
						String field2ColumnDec = Crypt.decrypt(field2Column);
						Label field2Res = new Label(12, position, field2ColumnDec);
						sheet.addCell(field2Res);
						String field3ColumnDec = Crypt.decrypt(field3Column);
						Label field3Res = new Label(13, position, field3ColumnDec);
						sheet.addCell(field3Res);
						
						// The field name cells fill columns 14 to 16, matching the headers added
						// above. That completes one record row before the cursor advances.
						Label field1NameRes = new Label(14, position, fieldName1Column);
						sheet.addCell(field1NameRes);
						Label field2NameRes = new Label(15, position, fieldName2Column);
						sheet.addCell(field2NameRes);
						Label field3NameRes = new Label(16, position, fieldName3Column);
						sheet.addCell(field3NameRes);
					} while(cursor.moveToNext());
				}
			} catch (WriteException e) {
				e.printStackTrace();
			} finally {
				if(cursor!=null){
					cursor.close();
				}
			}
			
		}
		
	}

}
