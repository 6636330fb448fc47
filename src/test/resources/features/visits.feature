@web
Feature: Visits

  Scenario: Open the home page
    Given I open "https://example.com/"

  @broken
  Scenario Outline: Open a page that breaks
    Given I open "<page>"
    Then the page is broken

    Examples:
      | page                      |
      | https://example.org/about |
