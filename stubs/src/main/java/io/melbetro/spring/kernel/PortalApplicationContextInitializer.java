/*
 * Stand-in for the platform that hosts the MCP server (see README.md): the
 * members the project calls, written for this build, not the platform's code.
 */
package io.melbetro.spring.kernel;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.server.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * The platform starts each Spring Boot application that extends this class. Here {@link #main} does it, with an embedded
 * server whose address becomes the platform's domain ({@code gatein.email.domain.url}) unless that is already set.
 */
public class PortalApplicationContextInitializer implements ApplicationListener<WebServerInitializedEvent> {

  public static final String DOMAIN_PROPERTY = "gatein.email.domain.url";

  public static void main(String[] args) {
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(new AssignableTypeFilter(PortalApplicationContextInitializer.class));
    String application = scanner.findCandidateComponents("io.melbetro")
                                .stream()
                                .map(candidate -> candidate.getBeanClassName())
                                .filter(name -> !PortalApplicationContextInitializer.class.getName().equals(name))
                                .findFirst()
                                .orElseThrow(() -> new IllegalStateException("No application extends " + PortalApplicationContextInitializer.class));
    SpringApplication.run(ClassUtils.resolveClassName(application, null), args);
  }

  @Override
  public void onApplicationEvent(WebServerInitializedEvent event) {
    if (System.getProperty(DOMAIN_PROPERTY) == null) {
      System.setProperty(DOMAIN_PROPERTY, "http://localhost:" + event.getWebServer().getPort());
    }
  }
}
