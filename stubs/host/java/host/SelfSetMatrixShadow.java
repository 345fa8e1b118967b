package host;

import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyMatrix;

/**
 * Host part (Robolectric), registered in robolectric.properties: on Android, matrix.set(matrix)
 * leaves the matrix as it is (uCrop's image view does this on every move); Robolectric's legacy
 * matrix resets itself first and so loses every transform. Everything else stays Robolectric's.
 */
@Implements(Matrix.class)
public class SelfSetMatrixShadow extends ShadowLegacyMatrix {
    @RealObject
    private Matrix self;

    @Implementation
    @Override
    protected void set(Matrix src) {
        if (src != self) super.set(src);
    }
}
