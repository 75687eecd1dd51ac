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
    private int endPos;
    private float textWidth;
    private float textAreaHeight;
    private Vector<String> lines;
    private Book currentBook;
    private String headerText;
    private PurchasableBook bookInfo;

    public BookPageFactory(int i, int i2) {
        this.bookFile = null;
        this.bgColor = -24955;
        this.bgBitmap = null;
        this.fontSize = 20;
        this.lineSpacing = 10;
        this.lines = new Vector();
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
        this.width = i;
        this.height = i2;
        this.paint = new Paint(1);
        this.paint.setTextAlign(Paint.Align.LEFT);
        this.paint.setTextSize((float) this.fontSize);
        this.paint.setColor(this.textColor);
        this.textWidth = (float) this.width;
        this.textAreaHeight = (float) (this.height - (this.marginTop * 2));
        this.linesPerPage = ((int) (this.textAreaHeight / ((float) (this.fontSize + this.lineSpacing)))) - 1;
        this.batteryView = new BatteryView();
    }

    boolean loading;

    public static String detectCharset(File file) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        int read = (bufferedInputStream.read() << 8) + bufferedInputStream.read();
        String str;
        switch (read) {
            case 58553:
                str = "UTF-8";
                break;
            case 61371:
                str = "UTF-8";
                break;
            case 65279:
                str = "UTF-16BE";
                break;
            case 65534:
                str = "UTF-16LE";
                break;
            default:
                str = "GBK";
                break;
        }
        bufferedInputStream.close();
        return str;
    }

    private void showAdIfNeeded() {
        if (bookInfo.getHasPay() == 1 && beginPos > bookInfo.getCount() && !PayManager.getInstance().trialPending) {
            PayManager.getInstance().showTrialEndDialog(context, bookInfo, null);
        }
    }

    private void cacheBookIfNeeded() {
        if (!loading && currentBook != null && currentBook.getType() == 2 && this.fileLength - ((long) this.endPos) < 5000) {
            if (!NetworkUtil.isNetworkAvailable(context)) {
                Toast.makeText(context, "打开网络进行缓存", 100).show();
                loading = false;
            } else {
                loading = true;
                new BookDownloadTask(currentBook, new CompletionListener() {
                    public void onComplete() {
                        bookFile = new File(Constants.BOOK_DIR + currentBook.getId() + ".txt");
                        long length = bookFile.length();
                        boolean grew = length > fileLength;
                        fileLength = (long) ((int) length);
                        try {
                            mappedBuffer = map(bookFile, length);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e2) {
                            e2.printStackTrace();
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

    public void setLevel(int i) {
        this.batteryView.setLevel(i);
    }

    public void setFontAndSpacing(int i, int i2) {
        this.fontSize = BitmapUtil.scaleToScreen(i);
        this.lineSpacing = BitmapUtil.scaleToScreen(i2);
        this.linesPerPage = ((int) (this.textAreaHeight / ((float) (this.fontSize + this.lineSpacing)))) - 1;
        this.marginLeft = (float) ((((this.width - BitmapUtil.scaleToScreen(20)) % this.fontSize) / 2) + BitmapUtil.scaleToScreen(10));
        this.textWidth = ((float) this.width) - (this.marginLeft * 2.0f);
    }

    public void setBackgroundImage(Bitmap bitmap) {
        this.bgBitmap = BitmapUtil.scaleBitmapTo(bitmap, this.width, this.height);
    }

    public void drawPage(Canvas canvas) {
        this.paint.setTextSize((float) this.fontSize);
        this.paint.setColor(this.textColor);
        if (this.lines.size() == 0) {
            this.lines = buildPageForward();
        }
        String str;
        if (this.lines.size() > 0) {
            if (this.bgBitmap == null) {
                canvas.drawColor(this.bgColor);
            } else {
                canvas.drawBitmap(this.bgBitmap, 0.0f, 0.0f, null);
            }
            int i = this.marginTop;
            for (String str2 : this.lines) {
                str = str2;
                i += this.lineSpacing + this.fontSize;
                canvas.drawText(str, this.marginLeft, (float) i, this.paint);
            }
        }
        float f = (float) (((double) this.beginPos) * 1.0d / ((double) this.fileLength));
        String str3 = new DecimalFormat("#0.0").format((double) (100.0f * f)) + "%";
        this.paint.setTextSize(BitmapUtil.scaleToScreen(15));
        int measureText = ((int) this.paint.measureText("999.9%")) + 1;
        this.percent = 100.0f * f;
        if (this.showPercent) {
            canvas.drawText(str3, (float) (this.width - measureText), (float) (this.height - 5), this.paint);
        }
        if (this.showTime) {
            str3 = new SimpleDateFormat("hh:mm").format(new Date());
            canvas.drawText(this.headerText, 5.0f, 25.0f, this.paint);
            canvas.drawText(str3, (float) (this.width - measureText), 25.0f, this.paint);
        }
        if (this.showBattery) {
            this.batteryView.draw(canvas, 5, this.height - 25, this.paint);
        }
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

    public void open(Book book, Context context, Handler handler) throws IOException {
        this.currentBook = book;
        this.context = context;
        this.handler = handler;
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
        int time = (int) book.getTime();
        if (time >= 0) {
            this.beginPos = time;
            this.endPos = time;
        }
        handler.sendEmptyMessageDelayed(4, 500);
    }

    protected void prevPage(StartListener startListener) throws IOException {
        if (this.beginPos <= 0) {
            this.beginPos = 0;
            this.atStart = true;
            startListener.onReachStart();
            return;
        }
        this.atStart = false;
        this.lines.clear();
        buildPageBackward();
        this.lines = buildPageForward();
    }

    public void setShowPercent(boolean z) {
        this.showPercent = z;
    }

    public void setHeader(boolean z, String str) {
        this.showTime = z;
        this.headerText = str.length() >= 10 ? str.substring(0, 10) : str;
    }

    public boolean isEnd() {
        return this.atEnd;
    }

    public void nextPage() throws IOException {
        if (this.endPos >= this.fileLength) {
            this.atEnd = true;
            return;
        }
        this.atEnd = false;
        this.lines.clear();
        this.beginPos = this.endPos;
        this.lines = buildPageForward();
    }

    public void setShowBattery(boolean z) {
        this.showBattery = z;
    }

    protected byte[] readLineBefore(int i) {
        int i3;
        int i4;
        if (this.charset.equals("UTF-16LE")) {
            i3 = i;
            i3 -= 2;
            while (i3 > 0) {
                byte b = this.mappedBuffer.get(i3);
                byte b2 = this.mappedBuffer.get(i3 + 1);
                if (b == (byte) 10 && b2 == (byte) 0 && i3 != i - 2) {
                    i3 += 2;
                    break;
                }
                i3--;
            }
            i4 = i3;
        } else if (this.charset.equals("UTF-16BE")) {
            i3 = i;
            i3 -= 2;
            while (i3 > 0) {
                byte b3 = this.mappedBuffer.get(i3);
                byte b4 = this.mappedBuffer.get(i3 + 1);
                if (b3 == (byte) 0 && b4 == (byte) 10 && i3 != i - 2) {
                    i3 += 2;
                    break;
                }
                i3--;
            }
            i4 = i3;
        } else {
            i3 = i;
            i3 -= 1;
            while (i3 > 0) {
                if (this.mappedBuffer.get(i3) == (byte) 10 && i3 != i - 1) {
                    i3++;
                    break;
                }
                i3--;
            }
            i4 = i3;
        }
        if (i4 < 0) {
            i4 = 0;
        }
        byte[] bArr = new byte[(i - i4)];
        int i5 = 0;
        while (i5 < bArr.length) {
            bArr[i5] = this.mappedBuffer.get(i4 + i5);
            i5++;
        }
        return bArr;
    }

    public void refreshPage() throws IOException {
        this.lines.clear();
        this.lines = buildPageForward();
    }

    protected byte[] readLineFrom(int i) {
        int i2;
        byte b;
        byte b2;
        if (this.charset.equals("UTF-16LE")) {
            i2 = i;
            do {
                if ((long) i2 >= this.fileLength - 1) {
                    break;
                }
                b = this.mappedBuffer.get(i2);
                i2++;
                b2 = this.mappedBuffer.get(i2);
                i2++;
            } while (b != (byte) 10 || b2 != (byte) 0);
        } else if (this.charset.equals("UTF-16BE")) {
            i2 = i;
            do {
                if ((long) i2 >= this.fileLength - 1) {
                    break;
                }
                b = this.mappedBuffer.get(i2);
                i2++;
                b2 = this.mappedBuffer.get(i2);
                i2++;
            } while (b != (byte) 0 || b2 != (byte) 10);
        } else {
            i2 = i;
            while (i2 < this.fileLength) {
                if (this.mappedBuffer.get(i2++) == (byte) 10) {
                    break;
                }
            }
        }
        byte[] bArr = new byte[(i2 - i)];
        int i3 = 0;
        while (i3 < bArr.length) {
            bArr[i3] = this.mappedBuffer.get(i + i3);
            i3++;
        }
        return bArr;
    }

    public String getPageText() {
        String str = "";
        Iterator it = this.lines.iterator();
        String str2 = str;
        while (it.hasNext()) {
            str2 = str2 + ((String) it.next());
        }
        return str2;
    }

    public void setBgColor(int i) {
        this.bgColor = i;
    }

    public float getPercent() {
        return this.percent;
    }

    public void setBeginPos(int i) {
        this.beginPos = i;
    }

    public void release() {
        if (this.mappedBuffer != null) {
            this.mappedBuffer.clear();
            this.mappedBuffer = null;
        }
    }

    public void setEndPos(int i) {
        this.endPos = i;
    }

    protected Vector<String> buildPageForward() {
        if (bookInfo != null) {
            showAdIfNeeded();
        }
        cacheBookIfNeeded();
        this.paint.setTextSize((float) this.fontSize);
        this.paint.setColor(this.textColor);
        String str = "";
        Vector vector = new Vector();
        while (vector.size() < this.linesPerPage && this.endPos < this.fileLength) {
            byte[] readLineFrom = readLineFrom(this.endPos);
            this.endPos += readLineFrom.length;
            try {
                str = new String(readLineFrom, this.charset);
            } catch (UnsupportedEncodingException e) {
                Log.e("BookPageFactory", "pageDown->转换编码失败", e);
            }
            String str2 = "";
            if (str.indexOf("\r\n") != -1) {
                str2 = "\r\n";
                str = str.replaceAll("\r\n", "");
            } else if (str.indexOf("\n") != -1) {
                str2 = "\n";
                str = str.replaceAll("\n", "");
            }
            if (str.length() == 0) {
                vector.add(str);
            }
            while (str.length() > 0) {
                int breakText = this.paint.breakText(str, true, this.textWidth, null);
                vector.add(str.substring(0, breakText));
                str = str.substring(breakText);
                if (vector.size() >= this.linesPerPage) {
                    break;
                }
            }
            // Unused rest of the line is pushed back so the next page starts with it
            if (str.length() != 0) {
                try {
                    this.endPos -= (str + str2).getBytes(this.charset).length;
                } catch (UnsupportedEncodingException e2) {
                    Log.e("BookPageFactory", "pageDown->记录结束点位置失败", e2);
                }
            }
        }
        return vector;
    }

    public void setTextColor(int i) {
        this.textColor = i;
    }

    protected void buildPageBackward() {
        if (this.beginPos < 0) {
            this.beginPos = 0;
        }
        Vector vector = new Vector();
        String str = "";
        while (vector.size() < this.linesPerPage && this.beginPos > 0) {
            Vector vector2 = new Vector();
            byte[] readLineBefore = readLineBefore(this.beginPos);
            this.beginPos -= readLineBefore.length;
            try {
                str = new String(readLineBefore, this.charset);
            } catch (UnsupportedEncodingException e) {
                Log.e("BookPageFactory", "pageUp->转换编码失败", e);
            }
            str = str.replaceAll("\r\n", "").replaceAll("\n", "");
            if (str.length() == 0) {
                vector2.add(str);
            }
            while (str.length() > 0) {
                int breakText = this.paint.breakText(str, true, this.textWidth, null);
                vector2.add(str.substring(0, breakText));
                str = str.substring(breakText);
            }
            vector.addAll(0, vector2);
        }
        // Drop surplus leading lines and move the start position past them
        while (vector.size() > this.linesPerPage) {
            try {
                this.beginPos += ((String) vector.get(0)).getBytes(this.charset).length;
                vector.remove(0);
            } catch (UnsupportedEncodingException e2) {
                Log.e("BookPageFactory", "pageUp->记录起始点位置失败", e2);
            }
        }
        this.endPos = this.beginPos;
    }

    public int getBeginPos() {
        return this.beginPos;
    }

    public String getFirstLine() {
        for (int i = 0; i < this.lines.size(); i++) {
            if (!((String) this.lines.get(i)).equals("")) {
                return (String) this.lines.get(i);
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

    public void updateReadStatus() {
        bookInfo.setHasPay(2);
    }
}
