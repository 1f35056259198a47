import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for random numbers, resource reading, array resizing, fixed-point trigonometry,
 * rectangles and record stores.
 */
public class Util
{
    // Constantes relativas aos quadrantes do plano cartesiano
    public static final int QUADRANTE_0 = 0;
    public static final int QUADRANTE_1 = 1;
    public static final int QUADRANTE_2 = 2;
    public static final int QUADRANTE_3 = 3;

    // Gerador de números aleatórios
    private static final Random RANDOM = new Random();

    // Tabela com os cossenos dos ângulos de 0 a 90 graus, multiplicados por 10000
    public static final short COS_TABLE[] =
    {
        10000,  9998,   9994,   9986,   9976,   9962,   9945,   9925
        ,   9903,   9877,   9848,   9816,   9781,   9744,   9703,   9659
        ,   9613,   9563,   9511,   9455,   9397,   9336,   9272,   9205
        ,   9135,   9063,   8988,   8910,   8829,   8746,   8660,   8572
        ,   8480,   8387,   8290,   8192,   8090,   7986,   7880,   7771
        ,   7660,   7547,   7431,   7314,   7193,   7071,   6947,   6820
        ,   6691,   6561,   6428,   6293,   6157,   6018,   5878,   5736
        ,   5592,   5446,   5299,   5150,   5000,   4848,   4695,   4540
        ,   4384,   4226,   4067,   3907,   3746,   3584,   3420,   3256
        ,   3090,   2924,   2756,   2588,   2419,   2250,   2079,   1908
        ,   1736,   1564,   1392,   1219,   1045,   872,    698,    523
        ,   349,    175,    0    
    };

    public static int randomInt( int max )
    {
        /* 
         * Retorna um número inteiro aleatório não negativo, menor ou igual ao 
         * número fornecido, ou 0, caso o número fornecido seja menor ou igual
         * a 0.
         */

        if( max <= 0 ) return 0; // Evita erros de divisão por zero

        // Masking off the sign bit keeps the remainder non-negative, so the result runs from 0 to
        // max inclusive; for max = 5 it is taken modulo 6 and gives 0 to 5.
        return ( ( RANDOM.nextInt() & 0x7fffffff ) % ( max + 1 ) );
    }

    public static DataInputStream openResource( String resourceName )
    {
        /*
         * Cria e retorna um DataInputStream sobre um recurso contido no pacote
         * principal da aplicação.
         */

        return ( new DataInputStream( MainMidlet.instance.getClass().getResourceAsStream( new StringBuffer().append("/-/").append( resourceName ).toString() ) ) );
    }

    /**
     * Reads exactly length bytes; a stream that ends before them throws.
     */
    public static byte[] readBytes( DataInputStream input, int length ) throws IOException
    {
        /*
         * Lê um número determinado de bytes de um DataInputStream fornecido e
         * o armazena em um array de tipo byte, o qual é retornado como
         * resultado da função.
         */

        final byte array[] = new byte[ length ];
        input.readFully( array );
        return array;
    }

    public static short[] readUnsignedBytes( DataInputStream input, int length ) throws IOException
    {
        /*
         * Lê um número determinado de bytes sem sinal de um DataInputStream
         * fornecido e os armazena em um array de tipo short, o qual é 
         * retornado como resultado da função.
         */

        final short array[] = new short[ length ];

        for( int i = 0; i < array.length; i++ )
            array[ i ] = (short)input.readUnsignedByte();
        return array;
    }

    public static short[] readShortArray( DataInputStream input, int length ) throws IOException
    {
        // A zero length gives null rather than an empty array, so callers must check for null.
        if( length == 0 )
            return null;

        final short array[] = new short[ length ];

        for( int i = 0; i < length; i++ )
            array[ i ] = input.readShort();
        return array;
    }

    public static int abs( int j )
    {
        // Retorna o valor absoluto de um número fornecido.

        return j > 0 ? j : -j;
    }

    public static int min( int a, int b )
    {
        return a < b ? a : b;
    }

    public static int max( int a, int b )
    {
        return a > b ? a : b;
    }

    /**
     * Maps a signed byte value back to 0..255; for example -1 becomes 255 and -128 becomes 128.
     */
    public static short toUnsignedByte( int a )
    {
        return (short)( a + ( a >= 0 ? 0 : 0x100 ) );
    }
    
    /**
     * Maps a signed short value back to 0..65535; for example -1 becomes 65535.
     */
    public static int toUnsignedShort( int a )
    {
        return a + ( a >= 0 ? 0 : 0x10000 );
    }

    public static final short normalizeAngle( int deg )
    {
        /*
         * Como os índices dos arrays podem assumir valores menores que 0 e
         * maiores que 360, devemos normalizar os ângulos para o intervalo
         * [0,360].
         */

        if( deg < 0 )
            return (short)( deg + 360 );
        // Only one turn is added or removed, so the result lands in [0,360] only for inputs from
        // -360 to 720; for example -30 gives 330 and 400 gives 40.
        if( deg > 360 )
            return (short)( deg - 360 ); /* Só pode conter no máximo um erro de
                                          * magnitudes de 360, já que é muito 
                                          * improvável atingir uma diferença tão
                                          * grande entre graus.
                                          */
        return (short)deg;
    }

    /**
     * The cosine of deg times 10000, read from the table; for example cos(60) returns 5000 and
     * cos(180) returns -10000. deg must lie in 0..360, or the table index falls outside the array.
     */
    public static int cos( int deg )
    {
        /*
         *  Retorna o valor multiplicado pela base (10000 no caso da tabela de
         * cossenos) do cosseno de um dado ângulo, baseando-se na tabela de
         * cossenos existente.
         */

        // Ângulos entre 90 e 180

        if( deg >= 90 && deg <= 180 )
        {
            // Folds 90..180 onto the table as 180 - deg with the sign flipped; for example 120
            // reads entry 60 and gives -5000.
            return -COS_TABLE[ ( 90 - ( deg - 90) ) ];
        }
        else
        // Ângulos entre 180 e 270

        if( deg >= 180 && deg <= 270 )
        {
            return -COS_TABLE[ ( 0 + ( deg - 180) ) ];
        }
        else
        // Ângulos entre 270 e 360

        if( deg >= 270 && deg <= 360 )
        {
            return COS_TABLE[ ( 90 - ( deg - 270) ) ];
        }
        // Reached only for 0..89, where the table entry is read directly.
        return COS_TABLE[ ( 0 + ( deg - 0) ) ];
    }

    /**
     * The sine of deg times 10000, read from the table; for example sin(30) returns 5000 and
     * sin(270) returns -10000. deg must lie in 0..360.
     */
    public static int sin( int deg )
    {
        /*
         *  Retorna o valor multiplicado pela base (10000 no caso da tabela de
         * cossenos) do seno de um dado ângulo, baseando-se na tabela de 
         * cossenos existente.
         */

        // Ângulos entre 90 e 180

        if( deg >= 90 && deg <= 180 )
        {
            return COS_TABLE[ ( 90 - (90 - ( deg - 90) ) ) ];
        }
        else
        // Ângulos entre 180 e 270
        
        if( deg >= 180 && deg <= 270 )
        {
            return -COS_TABLE[ ( 90 - ( deg - 180) ) ];
        }
        else
        // Ângulos entre 270 e 360

        if( deg >= 270 && deg <= 360 )
        {
            return -COS_TABLE[ ( 90 - (90 - ( deg - 270) ) ) ];
        }

        // Reached only for 0..89, where entry 90 - deg is read.
        return COS_TABLE[ ( 90 -  ( deg - 0) ) ];
    }

    /**
     * The result is sin(deg) * 50000 / cos(deg), the tangent times 50000; for example 45 gives
     * 50000. At 90 and 270 cos() returns 0 and -1 comes back instead. The largest product, 50000 *
     * 10000, still fits in an int.
     */
    public static int tangent( int deg )
    {
        /*
         *  Retorna a tangente de um ângulo em graus multiplicada por 50000,
         * ou -1 quando o cosseno do ângulo é zero.
         */

        // Evita a divisão por zero.

        if( cos( deg ) == 0 )
            return -1;
        // Integer division truncates toward zero, so small angles give coarse steps; 1 degree
        // gives 50000 * 175 / 9998 = 875.
        return  ( 50000 * sin( deg ) ) / cos( deg );
    }

    /**
     * Scans 0..359 for the angle whose tangent() value is nearest to value. Only candidates with
     * the same sign as value are weighed, so a value of 0 returns 0 unless some angle matches
     * exactly. A value of -1 also matches the -1 returned at 90.
     */
    public static int findAngle( int value )
    {
        /*
         *  Procura pelo ângulo cujo valor retornado por tangent() mais se
         * aproxima do valor buscado.
         */

        int angle = 0;

        for( int i = 0; i < 360; i++ )
        {
            // Testa o valor de cada ângulo

            final int temp = tangent( i );
            
            // O ângulo é encontrado

            if( temp == value )
                return i;
            else 
            if( temp * value > 0 )
            {
                /*
                 *  Testa o ângulo encontrado com o anterior, verificando qual
                 * delas mais se aproxima do ângulo desejado.
                 */

                if( abs( temp - value ) < abs( tangent( angle ) - value ) )
                {
                    // The comparison is against the best angle so far, which starts at 0, whose
                    // tangent() value is 0.
                    angle = i;
                }
            }
        }
        return angle;
    }

    /**
     * Same contract as resizeBytes below.
     */
    public static boolean[] resizeBooleans( boolean[] dadosOriginais, int novoTamanho )
    {
        if( novoTamanho < 0 )
            return dadosOriginais;

        final boolean novosDados[] = new boolean[ novoTamanho ];

        // Copies only the overlap: shrinking drops the tail and growing leaves the new slots
        // false.
        System.arraycopy( dadosOriginais, 0, novosDados, 0, dadosOriginais.length > novoTamanho ? novoTamanho : dadosOriginais.length );

        return novosDados;
    }

    public static byte[] resizeBytes( byte[] dadosOriginais, int novoTamanho )
    {
        /*
         * Altera o tamanho de um array de bytes mantendo os dados contidos 
         * nele.
         * 
         * " Se o valor de novoTamanho for menor que 0, os dados
         *   do primeiro array são repassados diretamente para esta função,
         *   caso contrário, um novo array de bytes é criado com o novo
         *   tamanho sugerido."
         * 
         */

        if( novoTamanho < 0 )
            return dadosOriginais;

        // Growing leaves the new slots as zero.
        final byte novosDados[] = new byte[ novoTamanho ];

        System.arraycopy( dadosOriginais, 0, novosDados, 0, dadosOriginais.length > novoTamanho ? novoTamanho : dadosOriginais.length );

        return novosDados;
    }
    
    public static short[] resizeShorts( short[] dadosOriginais, int novoTamanho )
    {
        /*
         * Altera o tamanho de um array de shorts mantendo os dados contidos 
         * nele.
         * 
         * " Se o valor de novoTamanho for menor que 0, os dados
         *   do primeiro array são repassados diretamente para esta função,
         *   caso contrário, um novo array de shorts é criado com o novo
         *   tamanho sugerido."
         * 
         */

        if( novoTamanho < 0 )
            return dadosOriginais;

        final short novosDados[] = new short[ novoTamanho ];

        System.arraycopy( dadosOriginais, 0, novosDados, 0, dadosOriginais.length > novoTamanho ? novoTamanho : dadosOriginais.length );

        return novosDados;
    }

    public static int[] resizeInts( int[] dadosOriginais, int novoTamanho )
    {
        if( novoTamanho < 0 )
            return dadosOriginais;

        final int novosDados[] = new int[ novoTamanho ];

        System.arraycopy( dadosOriginais, 0, novosDados, 0, dadosOriginais.length > novoTamanho ? novoTamanho : dadosOriginais.length );

        return novosDados;
    }

    public static long[] resizeLongs( long[] dadosOriginais, int novoTamanho )
    {
        if( novoTamanho < 0 )
            return dadosOriginais;

        final long novosDados[] = new long[ novoTamanho ];

        System.arraycopy( dadosOriginais, 0, novosDados, 0, dadosOriginais.length > novoTamanho ? novoTamanho : dadosOriginais.length );

        return novosDados;
    }

    /**
     * Replaces comprimentoReferencia elements starting at indice with all of novosValores; for
     * example [a,b,c,d] with indice 1, reference length 2 and [x] gives [a,x,d]. indice +
     * comprimentoReferencia must not exceed the original length.
     */
    public static boolean[] spliceBooleans( boolean[] dadosOriginais, boolean[] novosValores, int indice, int comprimentoReferencia )
    {
        final int comprimentoNovosValores = novosValores.length;
        
        // Resizing first keeps the prefix before indice in place.
        final boolean novosDados[] = resizeBooleans( dadosOriginais, ( dadosOriginais.length - comprimentoReferencia ) + comprimentoNovosValores );
        
        System.arraycopy( novosValores, 0, novosDados, indice, comprimentoNovosValores );
        // The tail is read from the original array, not the resized one, so nothing in it is
        // overwritten before it is copied, even when the inserted values are longer.
        System.arraycopy( dadosOriginais, indice + comprimentoReferencia, novosDados, indice + comprimentoNovosValores, dadosOriginais.length - ( indice + comprimentoReferencia ) );
        
        return novosDados;
    }
    
    public static byte[] spliceBytes( byte[] dadosOriginais, byte[] novosValores, int indice, int comprimentoReferencia )
    {
        final int comprimentoNovosValores = novosValores.length;
        
        final byte novosDados[] = resizeBytes( dadosOriginais, ( dadosOriginais.length - comprimentoReferencia ) + comprimentoNovosValores );
        
        System.arraycopy( novosValores, 0, novosDados, indice, comprimentoNovosValores );
        System.arraycopy( dadosOriginais, indice + comprimentoReferencia, novosDados, indice + comprimentoNovosValores, dadosOriginais.length - ( indice + comprimentoReferencia ) );
        
        return novosDados;
    }
    
    public static short[] spliceShorts( short[] dadosOriginais, short[] novosValores, int indice, int comprimentoReferencia )
    {
        final int comprimentoNovosValores = novosValores.length;
        
        final short novosDados[] = resizeShorts( dadosOriginais, ( dadosOriginais.length - comprimentoReferencia ) + comprimentoNovosValores );
        
        System.arraycopy( novosValores, 0, novosDados, indice, comprimentoNovosValores );
        System.arraycopy( dadosOriginais, indice + comprimentoReferencia, novosDados, indice + comprimentoNovosValores, dadosOriginais.length - ( indice + comprimentoReferencia ) );
        
        return novosDados;
    }
    
    public static int[] spliceInts( int[] dadosOriginais, int[] novosValores, int indice, int comprimentoReferencia )
    {
        final int comprimentoNovosValores = novosValores.length;

        final int novosDados[] = resizeInts( dadosOriginais, ( dadosOriginais.length - comprimentoReferencia ) + comprimentoNovosValores );

        System.arraycopy( novosValores, 0, novosDados, indice, comprimentoNovosValores );
        System.arraycopy( dadosOriginais, indice + comprimentoReferencia, novosDados, indice + comprimentoNovosValores, dadosOriginais.length - ( indice + comprimentoReferencia ) );

        return novosDados;
    }

    public static long[] spliceLongs( long[] dadosOriginais, long[] novosValores, int indice, int comprimentoReferencia )
    {
        final int comprimentoNovosValores = novosValores.length;

        final long novosDados[] = resizeLongs( dadosOriginais, ( dadosOriginais.length - comprimentoReferencia ) + comprimentoNovosValores );

        System.arraycopy( novosValores, 0, novosDados, indice, comprimentoNovosValores );
        System.arraycopy( dadosOriginais, indice + comprimentoReferencia, novosDados, indice + comprimentoNovosValores, dadosOriginais.length - ( indice + comprimentoReferencia ) );

        return novosDados;
    }

    /**
     * Copies comprimento elements starting at inicio into a new array.
     */
    public static byte[] subBytes( byte[] dadosOriginais, int inicio, int comprimento )
    {
        final byte[] novoArray = new byte[ comprimento ];

        System.arraycopy( dadosOriginais, inicio, novoArray, 0, novoArray.length );
        
        return novoArray;
    }

    /**
     * Any failure while opening or decoding gives null, so callers must check for it.
     */
    public static Image loadImage( String resourceName )
    {
        Image image = null;

        try
        {
            final DataInputStream input = openResource( resourceName );

            image = buildImage( input );
            input.close();
        }
        catch( Exception ex )
        {
        }
        return image;
    }

    /**
     * A length of -1 marks an absent chunk and writes nothing. Otherwise length + 4 bytes are
     * read, which holds the chunk data plus its trailing 4-byte checksum. The output is written as
     * length, typeId, then those bytes.
     */
    static void copyRecord( DataInputStream srcStream, DataOutputStream copyStream, int typeId ) throws IOException
    {
        final short readInt = srcStream.readShort();

        if( readInt == -1 )
            return;
        
        // Length is read as a signed short, so a chunk can hold at most 32767 data bytes.
        final byte imgData[] = new byte [ readInt + 4 ];

        srcStream.readFully( imgData );
        copyStream.writeInt( readInt );
        copyStream.writeInt( typeId );
        copyStream.write( imgData );
    }

    // Remonta um PNG a partir dos blocos gravados no recurso
    static Image buildImage( DataInputStream dataStream ) throws IOException
    {
        ByteArrayOutputStream imageStream = null;
        DataOutputStream dataOut = null;

        imageStream = new ByteArrayOutputStream();
        dataOut = new DataOutputStream( imageStream );
        dataOut.writeInt( 0x89504e47 );
        dataOut.writeInt( 218765834 );
        // Chunks are read in this fixed order, so the resource must store them in the same order;
        // optional ones are given as -1.
        copyRecord( dataStream, dataOut, 0x49484452 );
        copyRecord( dataStream, dataOut, 0x504c5445 );
        
        copyRecord( dataStream, dataOut, 0x74524e53 );
        copyRecord( dataStream, dataOut, 0x49444154 );
        // Closes the stream with a zero-length final chunk and its fixed type and checksum.
        dataOut.writeInt( 0 );
        dataOut.writeInt( 0x49454e44 );
        dataOut.writeInt( 0xae426082 );
        final byte imgData[] = imageStream.toByteArray();

        imageStream = null;
        dataOut = null;
        // Both stream references are dropped before the collection so the buffer can be reclaimed
        // before decoding allocates the image.
        System.gc();
        return Image.createImage( imgData, 0, imgData.length );
    }

    /**
     * Rectangles are {left, top, right, bottom}. The test is strict, so rectangles that only share
     * an edge do not intersect.
     */
    public static boolean rectsIntersect( int regiao1[], int regiao2[] )
    {
        return min( regiao1[2], regiao2[2] ) > max( regiao1[0], regiao2[0] ) && min( regiao1[3], regiao2[3] ) > max( regiao1[1], regiao2[1] );
    }

    public static boolean rectContains( int regiao1[], int x, int y )
    {
        // Edges are included here, unlike in rectsIntersect.
        return x >= regiao1[0] && x <= regiao1[2] ? y >= regiao1[1] && y <= regiao1[3] : false;
    }

    public static int[] rectIntersection( int regiao1[], int regiao2[] )
    {
        if( rectsIntersect( regiao1, regiao2 ) )
            return new int[] { max( regiao1[0], regiao2[0] ), max( regiao1[1], regiao2[1] ), min( regiao1[2], regiao2[2] ), min( regiao1[3], regiao2[3] ) };
        // Null means the rectangles do not overlap.
        return null;
    }

    public static void openHomePage()
    {
        try
        {
            MainMidlet.instance.platformRequest( MainMidlet.url );
            // The pause gives the platform time to act on the request before the application
            // exits; any failure is ignored.
            Thread.sleep( 500L );
            MainMidlet.instance.destroyApp( true );
        }
        catch( Exception ex )
        {
        }
    }

    public static boolean recordStoreExists( String name )
    {
        RecordStore tmpStore = null;

        boolean opened = true;

        try
        {
            // Opening without creating makes a missing store throw, and any exception is reported
            // as false.
            tmpStore = RecordStore.openRecordStore( name, false );
            tmpStore.closeRecordStore();
            tmpStore = null;
        }
        catch( Exception e )
        {
            opened = false;
        }
        return opened;
    }

    public static boolean saveRecordStore( ByteArrayOutputStream dataOutStream, String recordName )
    {
        boolean saved = false;
        RecordStore rs = null;

        try
        {
            try
            {
                rs = RecordStore.openRecordStore( recordName, true );
                try
                {
                    // Always writes record id 1. If setting it fails, for example because the
                    // store is new and empty, the data is added instead.
                    rs.setRecord( 1, dataOutStream.toByteArray(), 0, dataOutStream.size() );
                }
                catch( Exception npEX )
                {
                    rs.addRecord( dataOutStream.toByteArray(), 0, dataOutStream.size() );
                }
                finally
                {
                    rs.closeRecordStore();
                }
                // Reached only when writing and closing both succeeded; any other outcome returns
                // false.
                saved = true;
            }
            finally
            {
                rs = null;
            }
        }
        catch( Exception localException ){}

        return saved;
    }

}
