/*
 * Stand-in for the SWF reading library's tag handler that fills a Movie: it keeps what the
 * TagDecoder hands it.
 */
package flash.swf;

public class MovieDecoder {
    private final Movie movie;

    public MovieDecoder(Movie movie) {
        this.movie = movie;
    }

    void header(int version) {
        movie.version = version;
    }

    void enableDebugger(byte[] body) {
        movie.enableDebugger = body;
    }

    void doABC(byte[] abc) {
        movie.abcBlocks.add(abc);
    }
}
