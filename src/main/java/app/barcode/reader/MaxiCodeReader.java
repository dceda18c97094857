package app.barcode.reader;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import java.util.Map;

import com.google.zxing.maxicode.decoder.Decoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

public final class MaxiCodeReader implements Reader {

  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Locates and decodes a MaxiCode in an image.
   *
   * @return the decoded result
   * @throws NotFoundException if a MaxiCode cannot be found
   * @throws FormatException if a MaxiCode cannot be decoded
   * @throws ChecksumException if error correction fails
   */
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException, ChecksumException {
    // With null hints the overload below always throws NotFoundException, because it requires the
    // PURE_BARCODE hint.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) throws NotFoundException, FormatException, ChecksumException {
    // Only pure barcode images are supported
    if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      throw NotFoundException.getNotFoundInstance();
    }
    BitMatrix bits = image.getBlackMatrix();
    // The four entries are read as left, top, width and height.
    int[] enclosingRectangle = bits.getEnclosingRectangle();

    // Without a rectangle there is no area to sample.
    if (enclosingRectangle == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // Size of the MaxiCode module grid
    int fnWidth = 30;
    int fnHeight = 33;

    // One bit per module, sampled from the image into a fixed 30 by 33 grid.
    BitMatrix matrix = new BitMatrix(fnWidth,fnHeight);
    for (int y = 0; y < fnHeight; y++) {
      // Samples the middle of each row band. With height 330, row 0 reads top + 165 / 33 = top +
      // 5.
      int yOffset = top + (((y * height) + (height/2)) / fnHeight);
      for (int x = 0; x < fnWidth; x++) {
        // Odd rows are shifted by half a module
        int xOffset = left + (((x * width) + (width/2) + (((y & 0x01) * width) / 2)) / fnWidth);
        if (bits.get(xOffset, yOffset)) {
          matrix.set(x, y);
        }
      }
    }

    DecoderResult decoderResult = decoder.decode(matrix);
    // No corner points are reported, so every result carries an empty point array.
    ResultPoint[] points = NO_POINTS;

    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.MAXICODE);

    String ecLevel = decoderResult.getECLevel();
    // Metadata is added only when the decoder reports a level.
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }

    return result;

  }

  @Override
  public void reset() {
    // do nothing
  }

}
