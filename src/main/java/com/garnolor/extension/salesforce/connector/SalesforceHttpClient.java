package com.garnolor.extension.salesforce.connector;

import com.garnolor.dqc.commons.io.NonCloseableOutputStream;
import com.garnolor.dqc.io.line.CsvWriter;
import com.garnolor.dqc.io.line.IDataTableProvider;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang3.function.FailableConsumer;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.InputStreamContentProvider;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.util.UrlEncoded;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jooq.tools.csv.CSVReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Wrapper around {@link HttpClient} that performs Salesforce high-level HTTP requests.</p>
 * <p>Methods of this class are not thread-safe; they should be executed in a single thread at all times.</p>
 */
class SalesforceHttpClient implements AutoCloseable {
  private static final Logger logger = LoggerFactory.getLogger(SalesforceHttpClient.class);
  private static final JsonFactory factory = new JsonFactory(
              new ObjectMapper())
              .enable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
              .enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

  private static final Pattern LIMIT_RX = Pattern.compile("^\\s*(.+?)\\s*=\\s*([0-9]+)\\s*/\\s*([0-9]+)\\s*$");

  private static final String CONTENT_TYPE_APPLICATION_JSON = MimeTypes.Type.APPLICATION_JSON.asString();
  private static final String CONTENT_TYPE_TEXT_XML = MimeTypes.Type.TEXT_XML.asString();
  private static final String CONTENT_TYPE_TEXT_CSV = "text/csv";
  private static final String CONTENT_TYPE_FORM_ENCODED = MimeTypes.Type.FORM_ENCODED.asString();

  private SalesforceClientConfiguration config;
  private HttpClient httpClient;
  /**
   * Until a response carries a limit header this holds max 1 and remaining 0. It is volatile so it
   * can be read from a thread other than the one that sets it.
   */
  private volatile ApiLimit lastApiLimit = new ApiLimit("api-usage", 1, 0);


  public SalesforceHttpClient(SalesforceClientConfiguration config) throws ConnectionException {
    this.config = config;
    this.httpClient = new HttpClient(new SslContextFactory.Client());
    this.httpClient.setRequestBufferSize(config.getRequestBufferSize());
    this.httpClient.setResponseBufferSize(config.getResponseBufferSize());
    try {
      this.httpClient.start();
    } catch (Exception e) {
      throw new ConnectionException(e);
    }
  }

  @Override
  public void close() {
    try {
      if (httpClient != null) {
        httpClient.stop();
      }
    } catch (Exception e) {
      // nothing, just close because we're closing
    } finally {
      // The field is cleared even when stopping fails, so every later request fails as closed.
      httpClient = null;
    }
  }

  public SalesforceClientConfiguration getConfig() {
    return config;
  }

  HttpClient getHttpClient() {
    return httpClient;
  }

  public ApiLimit getLastApiLimit() {
    return lastApiLimit;
  }

  private void addMissingHeader(Request request, HttpHeader hdr, String value) {
    if (!request.getHeaders().contains(hdr)) {
      request.header(hdr, value);
    }
  }

  private void addContentTypeAndAccept(Request request, String contentType, String accept) {
    addMissingHeader(request, HttpHeader.CONTENT_TYPE, contentType);
    addMissingHeader(request, HttpHeader.ACCEPT, accept);
  }

  private FailableConsumer<OutputStream, Exception> createStringWriter(String value) {
    return (out) -> {
      out.write(value.getBytes(StandardCharsets.UTF_8));
    };
  }

  /**
   * <p>Stream to be used for HTTP trace.</p>
   * <p>The default implementation returns stream that writes to system.out.</p>
   *
   * @return stream to use for trace
   */
  public OutputStream getTraceStream() {
    return new NonCloseableOutputStream(System.out);
  }

  /**
   * <p>Execute any request on any endpoint and parse response to object.</p>
   *
   * @param url final URL to call
   * @param method HTTP method to employ
   * @param respClazz class of response object
   * @param toPost <p>Request body.</p>
   * <p>Type of this object affects the content type:
   * <dl>
   * <dt>{@link UrlEncoded}</dt><dd>form-encoded body (application/x-www-form-urlencoded)</dd>
   * <dt>{@link String}</dt><dd>text-encoded SOAP body (text/xml, UTF-8)</dd>
   * <dt>{@link IDataTableProvider}</dt><dd>CSV-encoded body (text/csv, UTF-8)</dd>
   * <dt>other</dt><dd>JSON-encoded body (application/json)</dd>
   * </dl>
   * @param headers additional HTTP headers to send, may be {@code null} or empty
   * @param responseHeadersIn HTTP headers to return from response, may be {@code null} or empty
   * @param <T> type of response object
   * @return response object
   * @throws ConnectionException on connection-level error (I/O, authentication, ...)
   */
  public <T> T doAny(String url, String method, Class<T> respClazz, Object toPost, HashMap<String,String> headers, String[] responseHeadersIn) throws ConnectionException {
    if (httpClient == null) {
      throw new IllegalStateException("Salesforce HTTP client is closed");
    }

    Consumer<String> logWriter;
    if (config.isTraceMessage()) {
      logWriter = System.out::println;
    } else if (logger.isTraceEnabled()) {
      logWriter = logger::trace;
    } else {
      logWriter = null;
    }

    logger.debug("{} {} -> {}", method, url, respClazz);

    Request request = httpClient.newRequest(url).method(method);
    if(headers != null && !headers.isEmpty()){
      for(Map.Entry<String,String> h : headers.entrySet()){
        request.header(h.getKey(), h.getValue());
      }
    }

    String sessionId = config.getSessionId();
    if (sessionId != null) {
      addMissingHeader(request, HttpHeader.AUTHORIZATION, "Bearer " + sessionId);
    }

    if (config.isCompression()) {
      addMissingHeader(request, HttpHeader.CONTENT_ENCODING, "gzip");
      addMissingHeader(request, HttpHeader.ACCEPT_ENCODING, "gzip");
    }

    Thread writerThread = null;
    CompletableFuture<Void> writerFuture = null;
    if (toPost != null) {
      FailableConsumer<OutputStream, Exception> writer = null;
      if (toPost instanceof UrlEncoded) {
        addContentTypeAndAccept(request, CONTENT_TYPE_FORM_ENCODED, CONTENT_TYPE_APPLICATION_JSON);
        writer = createStringWriter(((UrlEncoded) toPost).encode());
      } else if (toPost instanceof String) {
        // this is SOAP, we need to use XML
        addContentTypeAndAccept(request, CONTENT_TYPE_TEXT_XML, CONTENT_TYPE_TEXT_XML);
        // The SOAP endpoint expects a SOAPAction header; an empty quoted value is sent.
        request.header("SOAPAction", "\"\"");
        writer = createStringWriter((String)toPost);
      } else if (toPost instanceof IDataTableProvider) {
        addContentTypeAndAccept(request, CONTENT_TYPE_TEXT_CSV, CONTENT_TYPE_APPLICATION_JSON);
        writer = (out) -> {
          CountingOutputStream counter = new CountingOutputStream(out);
          OutputStreamWriter w = new OutputStreamWriter(counter, StandardCharsets.UTF_8);
          // The CSV uses comma separators, LF line endings and double-quote quoting.
          CsvWriter csvWriter = new CsvWriter(true, "\n", ",", "\"", "\"", true);
          csvWriter.write(new SizeLimitedDataTableProvider(
            (IDataTableProvider) toPost,
            counter,
            config.getCsvWriteLimit()
          ), w);
          // Flushing pushes the bytes still held in the encoder into the pipe; the stream itself
          // is closed by the writer thread.
          w.flush();
        };
      } else {
        addContentTypeAndAccept(request, CONTENT_TYPE_APPLICATION_JSON, CONTENT_TYPE_APPLICATION_JSON);
        writer = (out) -> {
          try (JsonGenerator generator = factory.createGenerator(out)) {
            generator.writeObject(toPost);
          }
        };
      }

      // The request reads its body from the input end of this pipe while the writer thread fills
      // the output end, so large payloads are streamed rather than held in memory.
      PipedOutputStream pipe = new PipedOutputStream();
      try {
        request.content(new InputStreamContentProvider(new PipedInputStream(pipe)));
      } catch (IOException e) {
        throw new IllegalStateException(e);  // BUG, impossible
      }

      writerFuture = new CompletableFuture<>();
      final FailableConsumer<OutputStream, Exception> finalWriter = writer;
      final CompletableFuture<Void> finalWriterFuture = writerFuture;
      // The body is produced on a separate thread because a piped stream blocks once its buffer is
      // full; writing it inline before send would stall with nothing reading the other end.
      writerThread = new Thread(() -> {
        try {
          // write to both pipe (content) and trace (if enabled)
          OutputStream o = pipe;
          try {
            if (config.isCompression()) {
              o = new GZIPOutputStream(o);
            }
            if (logWriter != null) {
              o = new TeeOutputStream(o, new ContentLoggingStream(logWriter, "-- request start --", "-- request end --"));
            }
            finalWriter.accept(o);
            finalWriterFuture.complete(null);
          } finally {
            // close pipe, GZIP, and logger (as applicable)
            o.close();
          }
        } catch (Exception e) {
          // A failure while writing is recorded here and the thread ends; the pipe is already
          // closed by the finally block, so the request sees a truncated body rather than hanging,
          // and the failure is thrown once the response is in.
          finalWriterFuture.completeExceptionally(e);
        }
      });
    } else {
      addMissingHeader(request, HttpHeader.ACCEPT, CONTENT_TYPE_APPLICATION_JSON);
    }

    if (logWriter != null) {
      logWriter.accept(method + " " + url);
      for (HttpField h : request.getHeaders()) {
        // never write the session token to the trace
        if (h.getHeader() == HttpHeader.AUTHORIZATION) {
          logWriter.accept(h.getName() + ": ***");
        } else {
          logWriter.accept(h.toString());
        }
      }
      logWriter.accept("");  // empty line separates headers from content
    }

    // The writer starts only after the request headers have been traced, so the header lines come
    // before the request body in the trace.
    if (writerThread != null) {
      writerThread.start();
    }

    InputStreamResponseListener listener = new InputStreamResponseListener();
    request.send(listener);

    // A timeout of zero or less means no timeout was set on the request, so waiting is unbounded.
    long tm = request.getTimeout();
    if (tm <= 0) {
      tm = Long.MAX_VALUE;
    }

    Response response;
    try {
      response = listener.get(tm, TimeUnit.MILLISECONDS);
    } catch (TimeoutException | InterruptedException e) {
      // On timeout or interrupt the request is aborted explicitly so the connection is not left
      // open; an execution failure has already ended the request and only its cause is passed on.
      request.abort(e);
      throw new ConnectionException(e);
    } catch (ExecutionException e) {
      throw new ConnectionException(e.getCause());
    }

    if (responseHeadersIn != null) {
      HttpFields hf = response.getHeaders();
      for (int i = 0; i < responseHeadersIn.length; i++) {
        // Each requested header name is replaced in place by its value, or null when the response
        // lacks it, so the caller's array doubles as the output.
        responseHeadersIn[i] = hf.get(responseHeadersIn[i]);
      }
    }

    InputStream inputStream = listener.getInputStream();

    if (logWriter != null) {
      logWriter.accept(response.getStatus() + " " + response.getReason());
      for (HttpField h : response.getHeaders()) {
        logWriter.accept(h.toString());
      }
      logWriter.accept("");  // empty line separates headers from content
      // The tee closes the logging stream when the response stream is closed, which is what
      // flushes the response trace.
      inputStream = new TeeInputStream(inputStream, new ContentLoggingStream(logWriter, "-- response start --", "-- response end --"), true);
    }

    T result = parseResponse(response, inputStream, respClazz);
    // A body whose writing failed went out cut short, so the answer to it is no success.
    if (writerFuture != null) {
      try {
        writerFuture.get(tm, TimeUnit.MILLISECONDS);
      } catch (ExecutionException e) {
        IOUtils.closeQuietly(inputStream);
        throw new ConnectionException(e.getCause());
      } catch (TimeoutException | InterruptedException e) {
        throw new ConnectionException(e);
      }
    }
    return result;
  }

  /**
   * <p>Send form-encoded POST request.</p>
   *
   * @param url final URL to call
   * @param respClazz class of response object
   * @param params <p>POST request body. Since this is a form-encoded request, parameters are parsed as key-value
   *   pairs. Therefore, param[0] = key1, param[1] = value1, param[2] = key2 and so on.</p>
   * @param <T> type of response object
   * @return response object
   * @throws ConnectionException on connection-level error (I/O, authentication, ...)
   */
  public <T> T doPOST(String url, Class<T> respClazz, String... params) throws ConnectionException {
    // An odd count means a key without a value; checking the low bit rejects, say, three arguments
    // before any encoding.
    if ((params.length & 1) == 1) {
      throw new IllegalArgumentException("Wrong number of parameters - pairs must be provided");
    }

    boolean compression = config.isCompression();
    try {
      // Compression is turned off for form posts and restored in the finally block, even on
      // failure; because the flag lives on the shared configuration this is not safe across
      // threads, as the class already requires.
      config.setCompression(false);

      UrlEncoded encoded = new UrlEncoded();
      for (int i = 0; i < params.length; i += 2) {
        encoded.add(params[i], params[i + 1]);
      }

      return doPOST(url, respClazz, encoded);
    } finally {
      config.setCompression(compression);
    }
  }

  /**
   * <p>Send JSON-encoded POST request.</p>
   *
   * @param url final URL to call
   * @param respClazz class of response object
   * @param toPost POST request body. Object will be encoded as JSON.
   * @param <T> type of response object
   * @return response object
   * @throws ConnectionException on connection-level error (I/O, authentication, ...)
   */
  public <T> T doPOST(String url, Class<T> respClazz, Object toPost) throws ConnectionException {
    return doAny(url, HttpMethod.POST.asString(), respClazz, toPost, null, null);
  }

  /**
   * <p>Send GET request.</p>
   *
   * @param url final URL to call
   * @param respClazz class of response object
   * @param responseHeaders headers to be returned. Since {@link HttpFields} is a case-insensitive map, provided headers
   *   have their values replaced with actual header values or {@code null} if the header is not present.
   * @param <T> type of response object
   * @return response object
   * @throws ConnectionException on connection-level error (I/O, authentication, ...)
   */
  public <T> T doGET(String url, Class<T> respClazz, String[] responseHeaders) throws ConnectionException {
    return doAny(url, HttpMethod.GET.asString(), respClazz, null, null, responseHeaders);
  }

  private <T> T parseResponse(Response response, InputStream content, Class<T> respClazz) throws ConnectionException {
    try {
      // The header is expected in the form "name=used/max"; for example "api-usage=25/15000" gives
      // max 15000 and remaining 14975. A header that does not match leaves the previous limit
      // unchanged.
      String limitHeader = response.getHeaders().get("Sforce-Limit-Info");
      if (limitHeader != null) {
        Matcher m = LIMIT_RX.matcher(limitHeader);
        if (m.matches()) {
          int max = Integer.parseInt(m.group(3));
          int used = Integer.parseInt(m.group(2));
          lastApiLimit = new ApiLimit(m.group(1), max, max - used);
        }
      }

      String contentType = response.getHeaders().get(HttpHeader.CONTENT_TYPE);
      boolean isXml = contentType != null && contentType.startsWith(CONTENT_TYPE_TEXT_XML);

      // Error responses are always turned into an exception, so no error body is ever returned to
      // the caller.
      if (!HttpStatus.isSuccess(response.getStatus())) {
        if (isXml) {
          Map<?, ?> soapResponse = parseContent(content, Map.class, true);
          // The SOAP fault must be present; a LoginFault detail is optional, and when it is found
          // its code and message take precedence over the generic faultcode and faultstring.
          Map fault = (Map)SalesforceUtil.getFromTree(soapResponse, true, "Body", "Fault");
          Map detail = (Map)SalesforceUtil.getFromTree(fault, false, "detail", "LoginFault");
          String errorCode;
          String message;
          if (detail == null) {
            errorCode = (String) fault.get("faultcode");
            message = (String) fault.get("faultstring");
          } else {
            errorCode = (String) detail.get("exceptionCode");
            message = (String) detail.get("exceptionMessage");
          }
          throw new SalesforceException(errorCode, message);
        } else {
          try (JsonParser parser = factory.createParser(content)) {
            JsonToken token = parser.nextValue();
            String errorCode;
            String message;
            // An array error body takes only its first element; an object error body uses the
            // error and error_description fields; anything else gets a fixed code and message.
            if (token == JsonToken.START_ARRAY) {
              List<?> l = parser.readValueAs(List.class);
              Map<?, ?> m = (Map<?, ?>) l.get(0);
              errorCode = Objects.toString(m.get("errorCode"), null);
              message = Objects.toString(m.get("message"), null);
            } else if (token == JsonToken.START_OBJECT) {
              Map<?, ?> m = parser.readValueAs(Map.class);
              errorCode = Objects.toString(m.get("error"), null);
              message = Objects.toString(m.get("error_description"), null);
            } else {
              errorCode = "error";
              message = "Cannot parse error response";
            }

            throw new SalesforceException(errorCode, message);
          }
        }
      } else if (HttpStatus.hasNoBody(response.getStatus())) {
        return null;
      } else {
        return parseContent(content, respClazz, isXml);
      }
    } catch (IOException e) {
      throw new ConnectionException(e);
    }
  }

  /**
   * <p>Parse InputStream with content into specified class, either using XmlMapper or JsonParser.</p>
   * <p>SPECIAL: if clazz is {@link InputStream}, the input stream is simply returned.</p>
   *
   * @param content content to be parsed
   * @param clazz response object class
   * @param isXml content is XML
   * @param <T> response object type
   * @return parsed content
   * @throws ConnectionException on I/O or parsing error
   */
  public <T> T parseContent(InputStream content, Class<T> clazz, boolean isXml) throws ConnectionException {
    try {
      // For InputStream, CSVReader and JsonParser results the stream is handed over unread and
      // left open; the caller then owns it and must close it.
      if (InputStream.class.equals(clazz)) {
        return (T) content;
      } else if (CSVReader.class.equals(clazz)) {
        CSVReader csvReader = new CSVReader(new InputStreamReader(content, StandardCharsets.UTF_8));
        return (T) csvReader;
      } else if (JsonParser.class.equals(clazz)) {
        return (T) factory.createParser(content);
      } else if (isXml) {
        // The XML path closes the stream itself because the mapper is not relied on to do so.
        XmlMapper xmlMapper = new XmlMapper();
        try {
          return xmlMapper.readValue(content, clazz);
        } finally {
          content.close();
        }
      } else {
        try (JsonParser parser = factory.createParser(content)) {
          return parser.readValueAs(clazz);
        }
      }
    } catch (IOException e) {
      throw new ConnectionException(e);
    }
  }

  /**
   * <p>Stream writing to writer by buffer (because writer works with strings and we work with bytes)</p>
   * <p>Purpose of the {@link ContentLoggingStream} - both {@link HttpClient} and {@link IDataTableProvider} work with
   * OutputStream. So we need both our destination string consumer and trace OutputStream.</p>
   */
  private static class ContentLoggingStream extends OutputStream {
    /** Maximum buffer size before flush */
    private static final int MAX = 10_000_000;

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private Consumer<String> writer;
    private String textBefore;
    private String textAfter;

    public ContentLoggingStream(Consumer<String> writer, String textBefore, String textAfter) {
      this.writer = writer;
      this.textBefore = textBefore;
      this.textAfter = textAfter;
    }

    @Override
    public void write(int b) throws IOException {
      buffer.write(b);
      // The buffer is emitted in chunks of at most about 10 MB, so a very large body appears in
      // the trace as several start/end blocks rather than being held whole.
      if (buffer.size() >= MAX) {
        flushBuffer();
      }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      buffer.write(b, off, len);
      if (buffer.size() >= MAX) {
        flushBuffer();
      }
    }

    @Override
    public void flush() throws IOException {
      // we don't really flush the writer, because writer might be plugged into a disk-oriented writer,
      // therefore this would yield a really inefficient buffering.
      // This means that the user MUST close this stream.
    }

    @Override
    public void close() throws IOException {
      flushBuffer();
      super.close();
    }

    /**
     * Each non-empty chunk is wrapped in the before and after markers; an empty buffer writes
     * nothing, so an empty body leaves no markers.
     */
    public void flushBuffer() throws IOException {
      if (buffer.size() > 0) {
        if (textBefore != null) {
          writer.accept(textBefore);
        }

        try {
          // A chunk boundary can split a multi-byte UTF-8 character; decoding does not fail on
          // that but may show replacement characters at the cut.
          writer.accept(buffer.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
          writer.accept("... failed to handle buffer as UTF-8, cannot log ...");
        }

        if (textAfter != null) {
          writer.accept(textAfter);
        }

        // reset the buffer but don't destroy it (to avoid reallocation)
        buffer.reset();
      }
    }
  }

  /**
   * {@link IDataTableProvider} that stops after a given size limit was reached.
   */
  private static class SizeLimitedDataTableProvider implements IDataTableProvider {
    private IDataTableProvider impl;
    private CountingOutputStream counter;
    private int limit;

    public SizeLimitedDataTableProvider(IDataTableProvider impl, CountingOutputStream counter, int limit) {
      this.impl = impl;
      this.counter = counter;
      this.limit = limit;
    }

    @Override
    public String getColumnValue(int i) {
      return impl.getColumnValue(i);
    }

    @Override
    public boolean isColumnString(int i) {
      return impl.isColumnString(i);
    }

    @Override
    public boolean nextRow() {
      // The limit is checked before each row, so the row that crosses the limit is still written
      // whole and the body may go past the limit by up to one row plus any buffered bytes. The
      // count covers only bytes the writer has already flushed through, before compression.
      if (counter.getByteCount() >= limit) {
        return false;
      }

      return impl.nextRow();
    }

    @Override
    public String[] getColumnNames() {
      return impl.getColumnNames();
    }

    @Override
    public int getColumnCount() {
      return impl.getColumnCount();
    }
  }
}
