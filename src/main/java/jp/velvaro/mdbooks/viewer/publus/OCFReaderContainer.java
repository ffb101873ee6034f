/*
 * Lets the reader library load a reflowable EPUB through a ContentReader, looking up each entry by
 * name. getFileSize and openStream both ask the reader for the entry's stream. close drops the
 * reader, after which getFileSize returns 0.
 */
package jp.velvaro.mdbooks.viewer.publus;

import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;

import java.io.IOException;
import java.io.InputStream;

import jp.velvaro.mdbooks.io.ContentReader;

class OCFReaderContainer extends AbstractReflowableEpubContainer {

  private ContentReader contentReader;

  OCFReaderContainer( ContentReader reader) {
    this.contentReader = reader;
  }

  /**
   * @return ファイルサイズを返します。
   */
  @Override
  public long getFileSize(String name) {
    // Returns 0 when the container is closed or the entry is missing, and -1 when reading fails.
    if (contentReader == null) {
      return 0;
    }
      try {
      InputStream in = contentReader.getItemStream(name);
      if (in == null) {
        return 0;
      }
      // The bytes available without blocking stand in as the file size.
      return in.available();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * コンテナ内の任意のファイルの入力ストリーム( {@link InputStream} )を取得します。
   * 
   * @param name
   *            コンテナ内の任意のファイル名を指定します。
   * @return 入力ストリームを返します。
   */
  @Override
  public InputStream openStream(String name) throws IOException {
    return contentReader.getItemStream(name);
  }

  /**
   * コンテナを閉じます。
   */
  @Override
  public void close() throws IOException {
    // Only the reference is cleared; the ContentReader itself is not closed here.
    contentReader = null;
  }

}
