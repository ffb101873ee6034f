package jp.welvimex.android.mars.core;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Every member is marked UsedByNative, so renaming a method or changing its parameter or return
 * types can break callers outside Java even when the Java code still compiles.
 */
@UsedByNative
public interface FileProvider {

    /**
     * 페이지에 관한 리소스를 입력 스트림으로 돌린다.
     *
     * @param uri 리소스의 위치
     * @return 리소스의 입력 스트림, 리소스가 존재 하지 않는 경우는 null.
     * @throws IOException
     */
    @UsedByNative
    @Nullable
    InputStream getInputStream(@NonNull String uri) throws IOException;

    /**
     * 리소스의 암호가 된 경우에는 true를 리턴한다.
     *
     * @param uri 리소스의 위치
     * @return 리소스의 암호가 된 경우는 true, 암호가 아닌 경우와 리소스의 위치가 불분명한 경우는 false
     */
    @UsedByNative
    boolean isScrambled(@NonNull String uri);

    /**
     * 리소스의 사이즈를 리턴한다.
     *
     * @param uri 리소스의 위치
     * @return 리소스의 사이즈, 잘못된 위치의 경우는 -1
     * @throws IOException
     */
    @IntRange
    @UsedByNative
    long getContentSize(@NonNull String uri) throws IOException;
}
