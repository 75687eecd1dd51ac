/*
 * Lays out and draws pages of a plain-text book that is memory-mapped as bytes, and tracks the
 * page on screen as the byte range from beginPos to endPos. open picks the file, detects its
 * encoding from the leading bytes and maps it. buildPageForward reads newline-terminated
 * paragraphs from endPos, wraps them to the text width with the shared Paint and stops at
 * linesPerPage. buildPageBackward walks paragraphs backwards to find where the previous page
 * starts. nextPage, prevPage and refreshPage drive these builders, and drawPage paints the result
 * with an optional percent, clock, title and battery. For non-local books it also triggers
 * PayManager's trial-end dialog and downloads more of the file in the background as reading nears
 * its end.
 */
package com.jalnerex.readtxt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.jalnerex.constant.Constants;
import com.jalnerex.manager.PayManager;
import com.jalnerex.model.Book;
import com.jalnerex.model.BookDao;
import com.jalnerex.model.PurchasableBook;
import com.jalnerex.myview.BatteryView;
import com.jalnerex.b.BookDownloadTask;
import com.jalnerex.b.CompletionListener;
import com.jalnerex.util.BitmapUtil;
import com.jalnerex.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class BookPageFactory {
    private boolean atEnd;
    private boolean atStart;
    private int width;
    private int height;
    private Bitmap bgBitmap;
    private int bgColor;
    /**
     * Byte offset in the mapped file where the shown page starts; drawPage derives the percent
     * from it and showAdIfNeeded compares it with the getCount limit.
     */
    private int beginPos;
    private BatteryView batteryView;
    private File bookFile;
    Context context;
    private String charset;
    private float marginLeft;
    private int marginTop;

    Handler handler;
    private int textColor;
    private int lineSpacing;
    private int linesPerPage;
    private long fileLength;
    private int fontSize;
    private Paint paint;
    private boolean showTime;
    private boolean showBattery;
    private boolean showPercent;
    private float percent;
    private MappedByteBuffer mappedBuffer;
    /**
     * Byte offset just past the last byte laid out; buildPageForward reads from here, so it is
     * both the end of the shown page and the start of the next one.
     */
    private int endPos;
    private float textWidth;
    private float textAreaHeight;
    /**
     * Wrapped display lines of the current page, with paragraph breaks removed; drawPage rebuilds
     * it when it is empty.
     */
    private Vector<String> lines;
    private Book currentBook;
    private String headerText;
    /**
     * Purchase record loaded in open for non-local books; it stays null for type 1 books, which
     * skips the trial check.
     */
    private PurchasableBook bookInfo;

    public BookPageFactory(int width, int height) {
        this.bookFile = null;
        this.bgColor = -24955;
        this.bgBitmap = null;
        this.fontSize = 20;
        this.lineSpacing = 10;
        this.lines = new Vector<String>();
        this.mappedBuffer = null;
        this.beginPos = 0;
        this.endPos = 0;
        this.fileLength = 0;
        this.charset = "GBK";
        this.textColor = Color.rgb(28, 28, 28);
        this.marginTop = 30;
        this.marginLeft = 15.0f;
        this.showPercent = false;
        this.showTime = false;
        this.showBattery = false;
        this.headerText = "";
        this.percent = 0.0f;
        this.loading = false;
        this.width = width;
        this.height = height;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setTextAlign(Paint.Align.LEFT);
        this.paint.setTextSize((float) this.fontSize);
        this.paint.setColor(this.textColor);
        this.textWidth = (float) this.width;
        this.textAreaHeight = (float) (this.height - (this.marginTop * 2));
        // Lines that fit the text area, minus one: with height 800, marginTop 30, font 20 and
        // spacing 10, (800 - 60) / 30 = 24.66 truncates to 24, which gives 23.
        this.linesPerPage = ((int) (this.textAreaHeight / ((float) (this.fontSize + this.lineSpacing)))) - 1;
        this.batteryView = new BatteryView();
    }

    /**
     * Set while a background download is running, so cacheBookIfNeeded does not start a second
     * one.
     */
    boolean loading;

    public static String detectCharset(File file) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        // The first two bytes form one value, high byte first, so 0xFE then 0xFF gives 65279; a
        // file shorter than two bytes reads -1 and falls to the default.
        int bom = (in.read() << 8) + in.read();
        String charset;
        switch (bom) {
            case 58553:
                charset = "UTF-8";
                break;
            case 61371:
                charset = "UTF-8";
                break;
            case 65279:
                charset = "UTF-16BE";
                break;
            case 65534:
                charset = "UTF-16LE";
                break;
            default:
                charset = "GBK";
                break;
        }
        in.close();
        return charset;
    }

    /**
     * Shows the trial-end dialog when hasPay is 1, the page start has passed the byte offset from
     * getCount, and PayManager has no trial prompt pending; it is checked on every forward page
     * build.
     */
    private void showAdIfNeeded() {
        if (bookInfo.getHasPay() == 1 && beginPos > bookInfo.getCount() && !PayManager.getInstance().trialPending) {
            PayManager.getInstance().showTrialEndDialog(context, bookInfo, null);
        }
    }

    private void cacheBookIfNeeded() {
        // Only type 2 books are topped up, and only once fewer than 5000 bytes remain past endPos:
        // fileLength 20000 with endPos 16000 leaves 4000, which starts a download unless one is
        // already running.
        if (!loading && currentBook != null && currentBook.getType() == 2 && this.fileLength - ((long) this.endPos) < 5000) {
            if (!NetworkUtil.isNetworkAvailable(context)) {
                Toast.makeText(context, "打开网络进行缓存", 100).show();
                loading = false;
            } else {
                // Set before the task starts, so page builds made during the download skip this
                // block.
                loading = true;
                new BookDownloadTask(currentBook, new CompletionListener() {
                    public void onComplete() {
                        // On completion the file is measured and mapped again so later reads see
                        // the new bytes; the handler gets message 0 only if the file actually
                        // grew.
                        bookFile = new File(Constants.BOOK_DIR + currentBook.getId() + ".txt");
                        long length = bookFile.length();
                        boolean grew = length > fileLength;
                        fileLength = (long) ((int) length);
                        try {
                            mappedBuffer = map(bookFile, length);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        loading = false;
                        if (grew) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                }, false).execute(new String[]{"0", currentBook.getPath()});
            }
        }
    }

    public void setLevel(int level) {
        this.batteryView.setLevel(level);
    }

    public void setFontAndSpacing(int fontSize, int lineSpacing) {
        // Sizes are scaled to the screen before use; the lines of the current page are not rebuilt
        // here.
        this.fontSize = BitmapUtil.scaleToScreen(fontSize);
        this.lineSpacing = BitmapUtil.scaleToScreen(lineSpacing);
        this.linesPerPage = ((int) (this.textAreaHeight / ((float) (this.fontSize + this.lineSpacing)))) - 1;
        // Width that does not divide evenly by the font size is split between both sides: with
        // width 480, scaled margins of 20 and 10 and font 22, 460 % 22 = 20, half is 10, plus 10
        // gives marginLeft 20 and textWidth 440.
        this.marginLeft = (float) ((((this.width - BitmapUtil.scaleToScreen(20)) % this.fontSize) / 2) + BitmapUtil.scaleToScreen(10));
        this.textWidth = ((float) this.width) - (this.marginLeft * 2.0f);
    }

    public void setBackgroundImage(Bitmap bitmap) {
        // Scaled to the full page size because drawPage draws it at the origin as the whole
        // background.
        this.bgBitmap = BitmapUtil.scaleBitmapTo(bitmap, this.width, this.height);
    }

    public void drawPage(Canvas canvas) {
        this.paint.setTextSize((float) this.fontSize);
        this.paint.setColor(this.textColor);
        // An empty page is laid out from endPos on demand, which is how the first page after open
        // appears.
        if (this.lines.size() == 0) {
            this.lines = buildPageForward();
        }
        if (this.lines.size() > 0) {
            if (this.bgBitmap == null) {
                canvas.drawColor(this.bgColor);
            } else {
                canvas.drawBitmap(this.bgBitmap, 0.0f, 0.0f, null);
            }
            int y = this.marginTop;
            // Each baseline advances by spacing plus font size before drawing, so the first line
            // sits at marginTop + lineSpacing + fontSize.
            for (String line : this.lines) {
                y += this.lineSpacing + this.fontSize;
                canvas.drawText(line, this.marginLeft, y, this.paint);
            }
        }
        // Progress is the page start over the file length: beginPos 2500 of 10000 bytes gives
        // 25.0%.
        float fraction = (float) (((double) this.beginPos) * 1.0d / ((double) this.fileLength));
        String text = new DecimalFormat("#0.0").format(100.0f * fraction) + "%";
        this.paint.setTextSize(BitmapUtil.scaleToScreen(15));
        // The width of the widest percent string reserves a fixed right-hand slot, so the percent
        // and the clock do not shift as their digits change.
        int measureText = ((int) this.paint.measureText("999.9%")) + 1;
        this.percent = 100.0f * fraction;
        if (this.showPercent) {
            canvas.drawText(text, this.width - measureText, this.height - 5, this.paint);
        }
        if (this.showTime) {
            text = new SimpleDateFormat("hh:mm").format(new Date());
            canvas.drawText(this.headerText, 5.0f, 25.0f, this.paint);
            canvas.drawText(text, this.width - measureText, 25.0f, this.paint);
        }
        if (this.showBattery) {
            this.batteryView.draw(canvas, 5, this.height - 25, this.paint);
        }
        // Puts the body size back on the shared Paint after the smaller status text.
        this.paint.setTextSize((float) this.fontSize);
    }

    /**
     * The first length bytes of the file, mapped read-only; the file itself is closed again, the
     * mapping stays valid.
     */
    private static MappedByteBuffer map(File file, long length) throws IOException {
        RandomAccessFile access = new RandomAccessFile(file, "r");
        MappedByteBuffer buffer = access.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, length);
        access.close();
        return buffer;
    }

    /**
     * Context and handler are kept for later use by the download callback and the trial dialog.
     */
    public void open(Book book, Context context, Handler handler) throws IOException {
        this.currentBook = book;
        this.context = context;
        this.handler = handler;
        // Type 1 books are read from their own path; any other type is looked up in BookDao and
        // read from the book directory under its id.
        if (book.getType() == 1) {
            this.bookFile = new File(book.getPath());
        } else {
            BookDao bookDao = new BookDao(context);
            bookInfo = bookDao.findBook(book.getId());
            if (bookInfo.getHasPay() == 1) {
                PayManager.getInstance().onMessage(5, "试读 " + bookInfo.getName());
            }
            this.bookFile = new File(Constants.BOOK_DIR + book.getId() + Constants.TXT_SUFFIX);
        }
        long length = this.bookFile.length();
        this.fileLength = (long) ((int) length);
        try {
            this.charset = BookPageFactory.detectCharset(this.bookFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mappedBuffer = map(this.bookFile, length);
        Log.d("BookPageFactory", "total lenth：" + this.fileLength);
        // The saved time value serves as the starting byte offset; both positions get it so the
        // first forward build starts there, and a negative value keeps the current positions.
        int time = (int) book.getTime();
        if (time >= 0) {
            this.beginPos = time;
            this.endPos = time;
        }
        handler.sendEmptyMessageDelayed(4, 500);
    }

    protected void prevPage(StartListener startListener) throws IOException {
        // At or before the file start the page stays as it is and only the listener is told.
        if (this.beginPos <= 0) {
            this.beginPos = 0;
            this.atStart = true;
            startListener.onReachStart();
            return;
        }
        this.atStart = false;
        this.lines.clear();
        // Backward layout only finds the new beginPos and sets endPos to it; the page is then laid
        // out forward from there, so its line breaks match forward paging.
        buildPageBackward();
        this.lines = buildPageForward();
    }

    public void setShowPercent(boolean show) {
        this.showPercent = show;
    }

    public void setHeader(boolean show, String title) {
        this.showTime = show;
        // Titles of ten or more characters are cut to their first ten, so a 12-character title
        // keeps characters 0 to 9.
        this.headerText = title.length() >= 10 ? title.substring(0, 10) : title;
    }

    public boolean isEnd() {
        return this.atEnd;
    }

    public void nextPage() throws IOException {
        // Past the last byte the flag is set and the current page stays shown.
        if (this.endPos >= this.fileLength) {
            this.atEnd = true;
            return;
        }
        this.atEnd = false;
        this.lines.clear();
        // The next page starts exactly where the current one stopped.
        this.beginPos = this.endPos;
        this.lines = buildPageForward();
    }

    public void setShowBattery(boolean show) {
        this.showBattery = show;
    }

    /**
     * Returns the paragraph that ends just before end, including its own trailing newline, by
     * scanning back for the previous newline; the test against the first candidate skips the
     * newline that ends this paragraph. For bytes ab\ncd\n with end 6, the scan skips offset 5,
     * stops at the newline at 2 and returns cd\n, three bytes.
     */
    protected byte[] readLineBefore(int end) {
        int start;
        if (this.charset.equals("UTF-16LE")) {
            start = end - 2;
            while (start > 0) {
                byte low = this.mappedBuffer.get(start);
                byte high = this.mappedBuffer.get(start + 1);
                if (low == 10 && high == 0 && start != end - 2) {
                    start += 2;
                    break;
                }
                start--;
            }
        } else if (this.charset.equals("UTF-16BE")) {
            start = end - 2;
            while (start > 0) {
                byte high = this.mappedBuffer.get(start);
                byte low = this.mappedBuffer.get(start + 1);
                if (high == 0 && low == 10 && start != end - 2) {
                    start += 2;
                    break;
                }
                start--;
            }
        } else {
            start = end - 1;
            while (start > 0) {
                if (this.mappedBuffer.get(start) == 10 && start != end - 1) {
                    start++;
                    break;
                }
                start--;
            }
        }
        // For end 0 the first candidate is negative, and clamping makes the result empty.
        if (start < 0) {
            start = 0;
        }
        byte[] line = new byte[(end - start)];
        int i = 0;
        while (i < line.length) {
            line[i] = this.mappedBuffer.get(start + i);
            i++;
        }
        return line;
    }

    /**
     * Layout resumes at endPos, not beginPos; to lay out again the page that starts at beginPos,
     * endPos must first be set back to it.
     */
    public void refreshPage() throws IOException {
        this.lines.clear();
        this.lines = buildPageForward();
    }

    /**
     * Returns the bytes from start through the next newline, inclusive, or up to the file end: for
     * ab\ncd, start 0 returns ab\n and start 3 returns cd.
     */
    protected byte[] readLineFrom(int start) {
        int end;
        byte first;
        byte second;
        if (this.charset.equals("UTF-16LE")) {
            end = start;
            do {
                // UTF-16 reads whole two-byte units and stops once fewer than two bytes remain, so
                // a trailing odd byte is left out.
                if ((long) end >= this.fileLength - 1) {
                    break;
                }
                first = this.mappedBuffer.get(end);
                end++;
                second = this.mappedBuffer.get(end);
                end++;
            } while (first != 10 || second != 0);
        } else if (this.charset.equals("UTF-16BE")) {
            end = start;
            do {
                if ((long) end >= this.fileLength - 1) {
                    break;
                }
                first = this.mappedBuffer.get(end);
                end++;
                second = this.mappedBuffer.get(end);
                end++;
            } while (first != 0 || second != 10);
        } else {
            end = start;
            while (end < this.fileLength) {
                if (this.mappedBuffer.get(end++) == 10) {
                    break;
                }
            }
        }
        byte[] line = new byte[(end - start)];
        int i = 0;
        while (i < line.length) {
            line[i] = this.mappedBuffer.get(start + i);
            i++;
        }
        return line;
    }

    /**
     * Paragraph breaks were stripped during layout, so the lines are joined without separators.
     */
    public String getPageText() {
        String text = "";
        Iterator<String> it = this.lines.iterator();
        while (it.hasNext()) {
            text = text + it.next();
        }
        return text;
    }

    public void setBgColor(int color) {
        this.bgColor = color;
    }

    public float getPercent() {
        return this.percent;
    }

    /**
     * Raw byte offset, not checked against the file length.
     */
    public void setBeginPos(int pos) {
        this.beginPos = pos;
    }

    public void release() {
        if (this.mappedBuffer != null) {
            this.mappedBuffer.clear();
            this.mappedBuffer = null;
        }
    }

    /**
     * endPos is where the next forward build starts reading.
     */
    public void setEndPos(int pos) {
        this.endPos = pos;
    }

    /**
     * Lays out one page from endPos and moves endPos past what is shown; the trial and download
     * checks run first, using the positions from before this page moves endPos.
     */
    protected Vector<String> buildPageForward() {
        if (bookInfo != null) {
            showAdIfNeeded();
        }
        cacheBookIfNeeded();
        this.paint.setTextSize((float) this.fontSize);
        this.paint.setColor(this.textColor);
        String text = "";
        Vector<String> pageLines = new Vector<String>();
        while (pageLines.size() < this.linesPerPage && this.endPos < this.fileLength) {
            // The whole paragraph is consumed first; any part that does not fit is pushed back
            // below.
            byte[] bytes = readLineFrom(this.endPos);
            this.endPos += bytes.length;
            try {
                text = new String(bytes, this.charset);
            } catch (UnsupportedEncodingException e) {
                Log.e("BookPageFactory", "pageDown->转换编码失败", e);
            }
            String lineBreak = "";
            // \r\n is tested first so no carriage return is left in the text; the form found is
            // kept so its bytes can be counted when text is pushed back.
            if (text.indexOf("\r\n") != -1) {
                lineBreak = "\r\n";
                text = text.replaceAll("\r\n", "");
            } else if (text.indexOf("\n") != -1) {
                lineBreak = "\n";
                text = text.replaceAll("\n", "");
            }
            // An empty paragraph still takes up one blank line.
            if (text.length() == 0) {
                pageLines.add(text);
            }
            while (text.length() > 0) {
                // breakText counts how many characters, measured from the front, fit in textWidth.
                int count = this.paint.breakText(text, true, this.textWidth, null);
                pageLines.add(text.substring(0, count));
                text = text.substring(count);
                if (pageLines.size() >= this.linesPerPage) {
                    break;
                }
            }
            // Unused rest of the line is pushed back so the next page starts with it
            if (text.length() != 0) {
                try {
                    // Pushes back the encoded size of the unshown text plus its newline: 40
                    // remaining bytes and a one-byte \n move endPos back 41 bytes, which relies on
                    // re-encoding giving the same byte count as the file.
                    this.endPos -= (text + lineBreak).getBytes(this.charset).length;
                } catch (UnsupportedEncodingException e) {
                    Log.e("BookPageFactory", "pageDown->记录结束点位置失败", e);
                }
            }
        }
        return pageLines;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /**
     * Moves beginPos back by one page without keeping the text: paragraphs before beginPos are
     * wrapped and prepended until a page's worth of lines is collected or the file start is
     * reached, then endPos is set to the new start.
     */
    protected void buildPageBackward() {
        if (this.beginPos < 0) {
            this.beginPos = 0;
        }
        Vector<String> pageLines = new Vector<String>();
        String text = "";
        while (pageLines.size() < this.linesPerPage && this.beginPos > 0) {
            Vector<String> wrapped = new Vector<String>();
            byte[] bytes = readLineBefore(this.beginPos);
            this.beginPos -= bytes.length;
            try {
                text = new String(bytes, this.charset);
            } catch (UnsupportedEncodingException e) {
                Log.e("BookPageFactory", "pageUp->转换编码失败", e);
            }
            text = text.replaceAll("\r\n", "").replaceAll("\n", "");
            if (text.length() == 0) {
                wrapped.add(text);
            }
            while (text.length() > 0) {
                int count = this.paint.breakText(text, true, this.textWidth, null);
                wrapped.add(text.substring(0, count));
                text = text.substring(count);
            }
            // Each paragraph is wrapped whole and inserted ahead of the lines already collected,
            // which keeps reading order.
            pageLines.addAll(0, wrapped);
        }
        // Drop surplus leading lines and move the start position past them
        while (pageLines.size() > this.linesPerPage) {
            try {
                // With 23 lines per page, 20 collected lines plus a 5-line paragraph give 25, so
                // the first 2 lines are dropped and beginPos advances by their encoded size.
                this.beginPos += pageLines.get(0).getBytes(this.charset).length;
                pageLines.remove(0);
            } catch (UnsupportedEncodingException e) {
                Log.e("BookPageFactory", "pageUp->记录起始点位置失败", e);
            }
        }
        // prevPage's following forward build reads from endPos, so endPos has to equal the new
        // start.
        this.endPos = this.beginPos;
    }

    public int getBeginPos() {
        return this.beginPos;
    }

    /**
     * First non-empty line of the page, or an empty string if the page is blank or empty.
     */
    public String getFirstLine() {
        for (int i = 0; i < this.lines.size(); i++) {
            if (!this.lines.get(i).equals("")) {
                return this.lines.get(i);
            }
        }
        return "";
    }

    public long getFileLength() {
        return this.fileLength;
    }

    public int getEndPos() {
        return this.endPos;
    }

    /**
     * Needs the bookInfo that open loads; hasPay 2 stops showAdIfNeeded, which fires only for
     * hasPay 1.
     */
    public void updateReadStatus() {
        bookInfo.setHasPay(2);
    }
}
