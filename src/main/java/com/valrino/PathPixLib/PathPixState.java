package com.valrino.PathPixLib;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;

import com.valrino.PixLib.TransformMatrix;

import java.nio.charset.StandardCharsets;

/**
 * Holds the view state (mode, zoom &amp; pan matrix, touch point) of the {@link PuzzleActivity2} screen.
 */
public final class PathPixState {
    public static final Companion Companion = new Companion();

    private PuzzleView.Mode mode = PuzzleView.Mode.VIEW;
    private final TransformMatrix matrix = new TransformMatrix( 0.0F );
    private final PointF touchPoint = new PointF();
    private TransformMatrix customMatrix;  // saved instead of matrix when set; cleared by setTouchPoint
    private boolean fromSave;
    private boolean landscape;  // true for landscape (or square), false for portrait

    /**
     * Copies the internal touch position into {@code point}.
     * @return {@code point}
     */
    public final PointF copyTouchPoint( PointF point ) {
        // The internal point is copied out rather than returned, so callers cannot change it.
        // point must not be null.
        point.set( touchPoint );
        return point;
    }

    /**
     * @return the current mode of the PathPix app.
     */
    public PuzzleView.Mode getMode() {
        return mode;
    }

    /**
     * @return a copy of the internal zoom &amp; pan matrix.
     */
    public TransformMatrix copyMatrix( TransformMatrix pmat ) {
        pmat.set( matrix );
        return pmat;
    }

    /**
     * Set the internal zoom &amp; pan matrix.
     */
    public void setMatrix( Matrix pmat ) {
        matrix.set( pmat );
    }

    /**
     * Write the current state to a bundle for use with the activity lifecycle saved instance
     * state methods.
     */
    public void saveState( Bundle out ) {
        out.putString( "mode", mode.name() );
        // A custom matrix, while set, is written in place of the view matrix, which itself is left
        // unchanged.
        TransformMatrix mat = null != customMatrix ? customMatrix : matrix;
        PointF trans = new PointF();
        // Only the scale and translation are kept. A restore rebuilds the matrix from a uniform
        // scale and a translation, so any other matrix terms are lost.
        out.putFloat( "scale", mat.extractTranslation( trans ) );
        out.putFloat( "transx", trans.x );
        out.putFloat( "transy", trans.y );
        out.putFloat( "touchx", touchPoint.x );
        out.putFloat( "touchy", touchPoint.y );
    }

    /**
     * Copy values from another PathPixState object.
     */
    public void copyFrom( PathPixState ps ) {
        // The custom matrix is not copied, so this object saves its own matrix until a custom one
        // is set here.
        mode = ps.mode;
        matrix.set( ps.matrix );
        touchPoint.set( ps.touchPoint );
        fromSave = ps.fromSave;
        landscape = ps.landscape;
    }

    /**
     * Set the current mode.
     */
    public void setMode( PuzzleView.Mode mode ) {
        this.mode = mode;
    }

    /**
     * Set whether this object was filled with data from a save file.
     */
    public void setFromSave( boolean iflag ) {
        fromSave = iflag;
    }

    private PointF getTouchPoint() {
        return touchPoint;
    }

    private TransformMatrix getMatrix() {
        return matrix;
    }

    /**
     * Save the state data to insert into a PPZ saved game file.
     * @param iplay current PuzzleActivity2 instance
     * @param ippzw save file opened for writing
     * @return true if successful; false if IO problem
     */
    public boolean writeState( PuzzleActivity2 iplay, PpzWriter ippzw ) {
        // Write mode data
        if ( !ippzw.writeBytes( mode.name() ) ) {
            return false;  // early exit
        }
        // The reader stops at this zero byte, and it gives up after 32 bytes, so a mode name must
        // fit in 31 bytes.
        if ( !ippzw.writeByte( 0 ) ) {  // write a 0 terminating byte
            return false;  // early exit
        }

        // Write static PathPixState data for remembering state
        // Use the custom matrix instead if present
        TransformMatrix mat = null != customMatrix ? customMatrix : matrix;
        PointF trans = new PointF();
        if ( !ippzw.writeFloat( mat.extractTranslation( trans ) ) ) {
            return false;
        }
        if ( !ippzw.writeFloat( trans.x ) ) {
            return false;
        }
        if ( !ippzw.writeFloat( trans.y ) ) {
            return false;
        }
        if ( !ippzw.writeFloat( touchPoint.x ) ) {
            return false;
        }
        if ( !ippzw.writeFloat( touchPoint.y ) ) {
            return false;
        }

        // Saving also overwrites the landscape field, taking the value from the activity's screen.
        landscape = iplay.getScreenParams().isLandscape();
        char orientation = landscape ? 'L' : 'P';
        if ( !ippzw.writeByte( orientation ) ) {
            return false;
        }
        return true;  // success
    }

    /**
     * Set a custom matrix.  It is saved in place of the internal matrix
     * until the touch point is next set.
     */
    public void setCustomMatrix( Matrix pmat ) {
        if ( null != customMatrix ) {
            customMatrix.set( pmat );
        } else {
            // Only the first call allocates, and later calls reuse the same instance.
            customMatrix = new TransformMatrix( pmat );
        }
    }

    public void setTouchPoint( PointF point ) {
        touchPoint.set( point );
        // Any new touch point drops the custom matrix, so later saves use the view matrix again.
        customMatrix = null;
    }

    /**
     * Specifies whether the screen is in landscape (or square) mode, or portrait mode.
     */
    public void setLandscape( boolean iflag ) {
        landscape = iflag;
    }

    /**
     * @return true if this object was filled with data from a save file; false if
     *   it was filled as a default.
     */
    public boolean isFromSave() {
        return fromSave;
    }

    /**
     * Set state to defaulted values.
     */
    public void reset() {
        mode = PuzzleView.Mode.VIEW;
        matrix.resetToZeroScale();
        customMatrix = null;
        touchPoint.set( 0, 0 );
        fromSave = false;
        landscape = false;
    }

    @Override
    public String toString() {
        return "" + mode + ": " + matrix + "; " + touchPoint + "; " + ( landscape ? "landscape" : "portrait" )
                + ';' + ( fromSave ? "  from savefile" : "" );
    }

    public static final class Companion {
        private Companion() {}

        /**
         * @return a new {@link PathPixState} read from the specified {@link Bundle} object.
         */
        public final PathPixState fromBundle( Bundle bundle ) {
            PathPixState state = new PathPixState();
            // A missing bundle, mode name or unknown mode yields a default state with no partial
            // data.
            if ( null == bundle ) {
                return state;
            }
            String modeName = bundle.getString( "mode" );
            if ( null == modeName ) {
                return state;
            }
            PuzzleView.Mode mode = PuzzleView.Mode.Companion.fromName( modeName, PuzzleView.Mode.NULL );
            if ( mode == PuzzleView.Mode.NULL ) {
                return state;
            }
            state.setMode( mode );
            // Read rest of data
            float fvalue = bundle.getFloat( "scale", 0 );
            // The scale is set before the translation is posted, so the saved translation is
            // applied unscaled. This mirrors how extractTranslation splits the matrix.
            state.getMatrix().setUniformScale( fvalue );
            fvalue = bundle.getFloat( "transx", 0 );
            float fvalue2 = bundle.getFloat( "transy", 0 );
            state.getMatrix().postTranslate( fvalue, fvalue2 );
            fvalue = bundle.getFloat( "touchx", 0 );
            fvalue2 = bundle.getFloat( "touchy", 0 );
            state.getTouchPoint().set( fvalue, fvalue2 );
            // A bundle is lifecycle state, not a save file, so fromSave stays false.
            state.setFromSave( false );
            return state;
        }

        /**
         * Read the PathPixState from a PPZ save file context.
         * @param ippzr save file opened for reading
         * @return a new PathPixState object with the data filled out
         */
        public final PathPixState readState( PpzReader ippzr ) {
            PathPixState state = new PathPixState();
            if (null == ippzr) {
                return state;
            }
            // Files before version 6 hold only the mode name, with no matrix, touch point or
            // orientation.
            if ( ippzr.getVersion() < 6 ) {
                return readLegacyState( ippzr );
            }
            // Read zero-terminated mode name & if bogus, leave default
            byte[] buf = new byte[ 32 ];
            int i = 0;
            do {
                buf[i] = ippzr.readByte();
                // On a failed read the defaults are returned with fromSave still false. Fields set
                // before the failure, such as the mode, are kept.
                if (ippzr.isFailed() ) {
                    return state;
                }
                i += 1;
            } while ( buf[i-1] != 0 && i < buf.length );
            // Bytes are read up to and including the zero terminator or 32 bytes, and i - 1 drops
            // the last byte. For "VIEW" plus 0, i is 5 and the name has 4 characters. With no
            // terminator in 32 bytes, the 32nd byte is also dropped.
            String modeName = new String( buf, 0, i - 1, StandardCharsets.ISO_8859_1 );
            PuzzleView.Mode mode = PuzzleView.Mode.Companion.fromName( modeName, PuzzleView.Mode.NULL );
            if ( mode == PuzzleView.Mode.NULL ) {
                return state;
            }
            state.setMode( mode );
            // Read all data fields
            float fvalue = ippzr.readFloat();
            if ( ippzr.isFailed() ) {
                return state;
            }
            state.getMatrix().setUniformScale( fvalue );
            fvalue = ippzr.readFloat();
            if ( ippzr.isFailed() ) {
                return state;
            }
            float fvalue2 = ippzr.readFloat();
            if ( ippzr.isFailed() ) {
                return state;
            }
            state.getMatrix().postTranslate( fvalue, fvalue2 );
            fvalue = ippzr.readFloat();
            if ( ippzr.isFailed() ) {
                return state;
            }
            fvalue2 = ippzr.readFloat();
            if ( ippzr.isFailed() ) {
                return state;
            }
            state.getTouchPoint().set( fvalue, fvalue2 );

            // read orientation
            byte b = ippzr.readByte();
            if ( ippzr.isFailed() ) {
                return state;
            }
            // Any byte other than 'L' is read as portrait.
            state.setLandscape( ( b == 'L' ) );

            state.setFromSave( true );
            return state;
        }

        // Saved game files older than version 6: mode name only
        private PathPixState readLegacyState( PpzReader ippzr ) {
            PathPixState state = new PathPixState();
            if ( null == ippzr ) {
                return state;
            }
            // Read zero-terminated mode name & if bogus, leave default
            byte[] buf = new byte[ 32 ];
            int i = 0;
            do {
                buf[i] = ippzr.readByte();
                if ( ippzr.isFailed() ) {
                    return state;
                }
                i += 1;
            } while ( buf[i-1] != 0 && i < buf.length );
            String modeName = new String( buf, 0, i - 1, StandardCharsets.ISO_8859_1 );
            PuzzleView.Mode mode = PuzzleView.Mode.Companion.fromName( modeName, PuzzleView.Mode.NULL );
            if ( mode == PuzzleView.Mode.NULL ) {
                return state;
            }
            state.setMode( mode );
            state.setFromSave( true );
            return state;
        }
    }
}
